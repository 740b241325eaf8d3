package com.example.ui.viewmodel

import android.util.Log
import com.example.data.model.SolPerpUiState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.update

/**
 * Logs uncaught coroutine failures, records them in the diagnostic channel and
 * surfaces the error in the UI state.
 */
internal class SolPerpsExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: SolPerpsViewModel,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("SolPerpsViewModel", "Recovered from coroutine error", exception)
        // Must run before the state update, because that update reads the error snapshot from this
        // channel.
        viewModel.diagChannel.recordError(
            "COROUTINE",
            exception.localizedMessage ?: "SOL-PERP coroutine error",
            exception,
        )
        // Clears the feed and order spinners so a failed job leaves no spinner running; a null message
        // falls back to fixed text.
        viewModel._uiState.update { s: SolPerpUiState ->
            s.copy(
                isLoadingFeed = false,
                isExecutingOrder = false,
                feedError = exception.localizedMessage ?: "SOL-PERP feed error \u2014 retrying",
                diagnosticErrors = viewModel.diagChannel.snapshotErrorsOnly(),
            )
        }
    }
}
