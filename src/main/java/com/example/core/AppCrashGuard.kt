/*
 * Records two kinds of failures as one-line summaries: uncaught crashes and exceptions that
 * callers caught and recovered from. Each summary goes to Logcat, to a bug report and to a private
 * SharedPreferences file, and the latest one of each kind is also held in a volatile field.
 * install replaces the process-wide default uncaught handler once and passes every crash on to the
 * handler that was there before. The two getters go through ensureLoaded, which fills the fields
 * from disk on the first read, so a summary saved before a restart can still be returned.
 */
package com.example.core

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 앱 크래시 로깅을 위한 단일 진입점.
 *
 * 구현:
 * - 기본 Thread.UncaughtExceptionHandler 로 크래시 요약을 로그/SharedPreferences/BugReport 에 기록한다.
 * - 핸들러 체인을 보존하기 위해 기존 핸들러를 캡처해 마지막에 위임한다.
 * - try/catch로 회복된 예외도 별도 키로 기록한다.
 */
object AppCrashGuard {

    private const val TAG = "AppCrashGuard"
    private const val PREFS_NAME = "moonpot_crash_guard"
    private const val KEY_LAST_CRASH = "last_uncaught_crash"
    private const val KEY_LAST_RECOVERED = "last_recovered_error"

    @Volatile private var cachedLastCrash: String? = null
    @Volatile private var cachedLastRecovered: String? = null
    /**
     * Once this is true, ensureLoaded never reads disk again. The crash handler sets it directly,
     * so after a crash in this process a recovered-error summary stored on disk is not loaded into
     * the cache.
     */
    @Volatile private var crashCacheLoaded: Boolean = false

    private val installed = AtomicBoolean(false)

    /**
     * BugReportManager.init runs on every call, before the duplicate check, but only the first
     * call installs the handler.
     */
    fun install(context: Context) {
        // BugReportManager 초기화.
        BugReportManager.init(context)
        // 중복 설치 방지.
        if (!installed.compareAndSet(false, true)) return

        val appCtx = context.applicationContext
        // This is captured before the handler is replaced so the finally block can chain to it.
        // When it is null, the crash is not passed on to any other handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, throwable: Throwable ->
            try {
                val summary = formatThrowable(tag = "CRASH", threadName = thread.name, throwable = throwable)
                // 이번 크래시 요약을 메모리 캐시에 두고 로드 완료로 표시한다.
                cachedLastCrash = summary
                crashCacheLoaded = true

                Log.e(TAG, summary, throwable)

                // 진단용으로 디스크에 동기 커밋한다.
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit(commit = true) { putString(KEY_LAST_CRASH, summary) }

                // 스택트레이스 일부를 포함해 버그 리포트로도 남긴다.
                BugReportManager.appendBugReport(
                    errorMessage = summary,
                    screenName = BugReportManager.getCurrentScreen(),
                    category = "UNHANDLED_CRASH",
                    details = throwable.stackTraceToString().take(800),
                    context = appCtx
                )
            } catch (_: Throwable) {
                // 핸들러 내부 예외는 무시한다.
            } finally {
                // 기존 핸들러로 위임.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    /**
     * try/catch로 회복된 예외를 별도 키로 기록한다.
     */
    fun recordRecoveredError(context: Context?, source: String, throwable: Throwable) {
        // The source is part of the tag, so a source of "sync" shows up as [RECOVERED/sync] in the
        // summary.
        val summary = formatThrowable(tag = "RECOVERED/$source", threadName = Thread.currentThread().name, throwable = throwable)
        cachedLastRecovered = summary
        Log.e(TAG, summary, throwable)
        BugReportManager.appendBugReport(
            errorMessage = summary,
            screenName = BugReportManager.getCurrentScreen(),
            category = "RECOVERED_ERROR",
            details = "source=$source | ${throwable.localizedMessage.orEmpty()}",
            context = context
        )
        // The log entry and the bug report above are written even when context is null; only this
        // disk copy needs it. The write uses edit without commit, so it is asynchronous, unlike
        // the crash handler's synchronous commit.
        try {
            if (context != null) {
                // 디스크 저장은 보조 수단.
                context.applicationContext
                    ?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    ?.edit { putString(KEY_LAST_RECOVERED, summary) }
            }
        } catch (_: Throwable) {
            // no-op
        }
    }

    /** crash guard prefs를 1회 읽어 메모리 캐시에 채운다. */
    private fun ensureLoaded(context: Context?) {
        if (crashCacheLoaded) return
        try {
            // With a null context the method returns without marking the cache loaded, so a later
            // call that has a context still reads disk.
            val appCtx = context?.applicationContext ?: return
            val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Only fields that are still null are filled, so a summary recorded in memory during
            // this process is not replaced by an older one from disk. Blank stored strings become
            // null.
            if (cachedLastCrash == null) {
                cachedLastCrash = prefs.getString(KEY_LAST_CRASH, null)?.takeIf { it.isNotBlank() }
            }
            if (cachedLastRecovered == null) {
                cachedLastRecovered = prefs.getString(KEY_LAST_RECOVERED, null)?.takeIf { it.isNotBlank() }
            }
            crashCacheLoaded = true
        } catch (_: Throwable) {
            // no-op
        }
    }

    fun getLastCrashSummary(context: Context?): String? {
        ensureLoaded(context)
        return cachedLastCrash
    }

    fun getLastRecoveredErrorSummary(context: Context?): String? {
        ensureLoaded(context)
        return cachedLastRecovered
    }

    private fun formatThrowable(tag: String, threadName: String, throwable: Throwable): String {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // Only one level of cause is followed. If A wraps B and B wraps C, the summary reports B.
        val rootCause = throwable.cause ?: throwable
        // At most six frames are kept, each written as simple class name, method and line, for
        // example "MainActivity.onCreate:42 <- Activity.performCreate:8000".
        val topFrame = rootCause.stackTrace
            .take(6)
            .joinToString(" <- ") { frame ->
                "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}"
            }
        val typeName = rootCause.javaClass.simpleName
        // The message is cut to 140 characters, and "no-msg" is used when it is null.
        val msg = rootCause.message?.take(140) ?: "no-msg"
        return "[$time] [$tag] thread=$threadName $typeName: $msg | $topFrame"
    }
}
