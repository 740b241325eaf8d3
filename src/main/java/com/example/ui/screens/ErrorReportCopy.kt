/*
 * Builds an error report on Dispatchers.Default, copies it via SecureClipboard under a label
 * naming the bot and calling it an error report, and raises copiedRecently.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.core.BotAiSupervisorState
import com.example.ui.security.SecureClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyErrorReport(
    context: Context,
    supervisor: BotAiSupervisorState,
    onBuildDiagnosticReport: () -> String,
    copiedRecently: MutableState<Boolean>,
) {
    val report = withContext(Dispatchers.Default) {
        onBuildDiagnosticReport()
    }

    // Only a report with non-whitespace text is copied; otherwise copiedRecently keeps its
    // previous value.
    if (report.isNotBlank()) {
        SecureClipboard.copyDiagnosticReport(
            context,
            "${supervisor.bot.displayName} Error Report",
            report,
        )
        copiedRecently.value = true
    }
}
