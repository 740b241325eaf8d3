/*
 * Builds a bot's diagnostic report on Dispatchers.Default, then copies it via SecureClipboard
 * under a label with the bot's display name and raises copiedRecently.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.core.BotAiSupervisorState
import com.example.ui.security.SecureClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyBotAiDiagnosticReport(
    context: Context,
    supervisor: BotAiSupervisorState,
    onBuildDiagnosticReport: () -> String,
    copiedRecently: MutableState<Boolean>,
) {
    val report = withContext(Dispatchers.Default) {
        onBuildDiagnosticReport()
    }

    // Blank or whitespace-only reports copy nothing and leave the flag untouched.
    if (report.isNotBlank()) {
        SecureClipboard.copyDiagnosticReport(
            context,
            "${supervisor.bot.displayName} Diagnostic Logs",
            report,
        )
        copiedRecently.value = true
    }
}
