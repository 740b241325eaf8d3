// Stand-in for the parts of androidx.core the app calls (the AAR is not served here):
// ContextCompat, NotificationCompat, NotificationManagerCompat, WindowCompat and
// SharedPreferences.edit. Each forwards to the platform API of the running SDK.
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())

    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}

inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    action(editor)
    if (commit) editor.commit() else editor.apply()
}

