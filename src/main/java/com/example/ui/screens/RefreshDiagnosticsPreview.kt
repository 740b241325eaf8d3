/*
 * Builds the diagnostic report on the Default dispatcher and stores it in Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshDiagnosticsPreview(
    onBuildLiveDiagnosticReport: () -> String,
    diagnosticPreviewText: MutableState<String>,
    isBuildingDiagnostics: MutableState<Boolean>
) {
    try {
        val report = withContext(Dispatchers.Default) {
            onBuildLiveDiagnosticReport()
        }
        diagnosticPreviewText.value = report
    } finally {
        // This is in finally, so a throwing builder or a cancellation still clears the busy flag.
        isBuildingDiagnostics.value = false
    }
}
