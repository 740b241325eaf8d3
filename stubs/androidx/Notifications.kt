// Stand-in for androidx.core.app NotificationCompat and NotificationManagerCompat (the AAR is not
// served here): thin wrappers over android.app.Notification.Builder and NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_LOW = -1
    const val PRIORITY_MAX = 2
    const val CATEGORY_EVENT = Notification.CATEGORY_EVENT
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC
    const val DEFAULT_ALL = Notification.DEFAULT_ALL

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()
        fun bigText(text: CharSequence?): BigTextStyle = apply { style.bigText(text) }
    }

    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(style.style) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setDefaults(defaults: Int) = apply { builder.setDefaults(defaults) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun build(): Notification = builder.build()
    }
}

/**
 * Only notify is offered here. The library class also has cancel, areNotificationsEnabled and
 * channel methods.
 */
class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

    companion object {
        fun from(context: Context): NotificationManagerCompat =
            NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
    }
}
