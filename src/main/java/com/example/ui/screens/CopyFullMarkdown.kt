/*
 * Reads the stored full bug report on Dispatchers.IO and copies it to the clipboard, reporting the
 * outcome to the user through savedConfirmation in either case.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.core.BugReportManager
import com.example.ui.security.SecureClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyFullBugReport(
    context: Context,
    savedConfirmation: MutableState<String>,
) {
    val fullMd = withContext(Dispatchers.IO) {
        BugReportManager.readFullReport(context)
    }

    // Blank contents skip the copy and instead prompt the user to append a report first.
    if (fullMd.isNotBlank()) {
        SecureClipboard.copyDiagnosticReport(context, "MoonPot BUG_REPORT.md", fullMd)
        savedConfirmation.value = "Copied full BUG_REPORT.md to clipboard!"
    } else {
        savedConfirmation.value = "BUG_REPORT.md is empty — tap Append first."
    }
}
