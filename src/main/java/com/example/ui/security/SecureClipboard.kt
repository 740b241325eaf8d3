package com.example.ui.security

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle

/**
 * Clipboard access for the screens' copy buttons.
 */
object SecureClipboard {

    /** How long a [copyText] secret stays on the clipboard before it is cleared. */
    private const val SENSITIVE_CLEAR_MS = 60_000L

    /**
     * Puts a diagnostic or bug report on the system clipboard as plain text under [label].
     */
    fun copyDiagnosticReport(context: Context, label: String, report: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, report))
    }

    /**
     * Puts a wallet address or key on the system clipboard as plain text under [label]. A
     * [sensitive] text (a private key) is marked sensitive, so the system and keyboards don't show
     * or keep it, and is cleared after a minute unless something else was copied since.
     */
    fun copyText(context: Context, label: String, text: String, sensitive: Boolean) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val clip = ClipData.newPlainText(label, text)
        if (sensitive) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        clipboard.setPrimaryClip(clip)
        if (!sensitive) return
        Handler(Looper.getMainLooper()).postDelayed({
            if (clipboard.primaryClip?.getItemAt(0)?.text?.toString() != text) return@postDelayed
            if (Build.VERSION.SDK_INT >= 28) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        }, SENSITIVE_CLEAR_MS)
    }
}
