/*
 * Handles exceptions that escape coroutines whose context carries it: it logs them, records them
 * through AppCrashGuard and posts a diagnostic event to the view model.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.core.AppCrashGuard
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class MoonPulseViewModelExceptionHandler(
    private val model: MoonPulseViewModel
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("MoonPulseViewModel", "Recovered background coroutine error", exception)
        AppCrashGuard.recordRecoveredError(model.appContext, "ViewModel", exception)
        model.recordLiveDiagnosticEvent(
            "ERROR_RECOVERED",
            "${exception.javaClass.simpleName}: ${exception.localizedMessage ?: "recovered"}"
        )
    }
}
