/*
 * Appends a manual bug report for a screen through BugReportManager and returns whatever string
 * appendBugReport gives back.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.core.BugReportManager

internal suspend fun bugReportEntry(
    screenName: String,
    context: Context,
    onBuildExtraDetails: () -> String,
    noteDraft: MutableState<String>,
): String {
    // A throwing details builder yields an empty string, and the output is capped at 500
    // characters.
    val extra = runCatching { onBuildExtraDetails() }.getOrDefault("").take(500)
    val draft = noteDraft.value
    return BugReportManager.appendBugReport(
        draft.ifBlank {
            "Manual bug report submitted on $screenName"
        },
        screenName,
        "MANUAL_REPORT",
        extra,
        context,
    )
}
