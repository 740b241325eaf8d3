package com.example.ui.security

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Clipboard access for the screens' copy buttons.
 */
object SecureClipboard {

    /**
     * Puts a diagnostic or bug report on the system clipboard as plain text under [label].
     */
    fun copyDiagnosticReport(context: Context, label: String, report: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, report))
    }

    /** Puts a wallet address or key on the system clipboard as plain text under [label]. */
    fun copyText(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
