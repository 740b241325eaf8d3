// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks is not served here): the
// result of an asynchronous call. kotlinx-coroutines-play-services' await() calls isComplete,
// exception, isCanceled, result and addOnCompleteListener(Executor, OnCompleteListener).
package com.google.android.gms.tasks

import java.util.concurrent.Executor

/**
 * Declares only the members await() uses. The play-services Task also has success, failure and
 * continuation methods.
 */
abstract class Task<TResult> {
    abstract val isComplete: Boolean
    abstract val isCanceled: Boolean
    abstract val exception: Exception?
    abstract val result: TResult
    abstract fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult>
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

/** Thrown by [Task.result] when the task failed; the cause is the task's exception. */
class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

/** Creates a task and completes it once, with a result or an exception. */
class TaskCompletionSource<TResult> {
    private val lock = Any()
    private var done = false
    private var value: TResult? = null
    private var failure: Exception? = null
    private val listeners = mutableListOf<Pair<Executor, OnCompleteListener<TResult>>>()

    val task: Task<TResult> = object : Task<TResult>() {
        override val isComplete: Boolean get() = synchronized(lock) { done }
        // Always false in this stub, which has no way to cancel. A play-services Task can be
        // canceled, and then its result throws.
        override val isCanceled: Boolean get() = false
        override val exception: Exception? get() = synchronized(lock) { failure }

        @Suppress("UNCHECKED_CAST")
        override val result: TResult
            get() = synchronized(lock) {
                check(done) { "Task is not yet complete" }
                failure?.let { throw RuntimeExecutionException(it) }
                value as TResult
            }

        override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
            val runNow = synchronized(lock) {
                if (!done) listeners += executor to listener
                done
            }
            if (runNow) executor.execute { listener.onComplete(this) }
            return this
        }
    }

    fun setResult(result: TResult) = complete { value = result }

    fun setException(e: Exception) = complete { failure = e }

    private fun complete(store: () -> Unit) {
        val toRun = synchronized(lock) {
            check(!done) { "Task is already complete" }
            store()
            done = true
            listeners.toList().also { listeners.clear() }
        }
        toRun.forEach { (executor, listener) -> executor.execute { listener.onComplete(task) } }
    }
}

object Tasks {
    @JvmStatic
    fun <TResult> forResult(result: TResult): Task<TResult> =
        TaskCompletionSource<TResult>().apply { setResult(result) }.task

    @JvmStatic
    fun <TResult> forException(e: Exception): Task<TResult> =
        TaskCompletionSource<TResult>().apply { setException(e) }.task
}
