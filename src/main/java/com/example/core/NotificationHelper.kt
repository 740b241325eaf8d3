package com.example.core

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import java.util.Locale

/**
 * Central alert notification utility.
 * Content PendingIntents are immutable, and posting failures are swallowed so callers never crash.
 *
 * Keeps notification sounds/channels separate:
 * - Own trades/exits/profit sales/stop-losses -> CHANNEL_TRADES_ID (high-priority channel)
 * - Scanner radar spikes/watchlist movers/new gems -> CHANNEL_ID (separate channel)
 * - Dev Deploy Bot alerts -> CHANNEL_DEV_BOT_ID (separate heads-up channel)
 */
object NotificationHelper {

    /**
     * Channel IDs are stored by the system, and renaming one creates a new channel beside the old
     * one.
     */
    const val CHANNEL_ID = "moonpulse_spike_alerts"
    const val CHANNEL_TRADES_ID = "moonpulse_live_trades"
    const val CHANNEL_DEV_BOT_ID = "moonpulse_dev_bot_alerts"
    const val CHANNEL_MONITOR_ID = "moonpulse_monitor_service"
    private const val CHANNEL_NAME = "Radar Spike & Watchlist Alerts"
    private const val CHANNEL_TRADES_NAME = "Pro Day Trader Alerts"
    private const val CHANNEL_DEV_BOT_NAME = "Dev Deploy Bot Alerts"
    private const val CHANNEL_MONITOR_NAME = "Live Market & PnL Monitor"
    private const val CHANNEL_DESC = "Isolated real-time notifications for Radar price spikes, watchlist movers, and new gems."
    private const val CHANNEL_TRADES_DESC = "Isolated heads-up alerts for Day Trader buys, profit sales, trims, moonbags, and stop-loss exits."
    private const val CHANNEL_DEV_BOT_DESC = "Isolated heads-up alerts for Dev token launches, dev auto-sells, and dev rug blacklists."
    private const val CHANNEL_MONITOR_DESC = "Keeps live PnL widget and closed-app pop-up notifications updated."

    const val EXTRA_OPEN_DESTINATION = "extra_open_destination"
    const val DEST_DEV_BOT = "dev_bot"
    const val DEST_TRADE_BOT = "trade_bot"
    const val DEST_RADAR = "radar"

    enum class AlertCategory { RADAR, DAY_TRADER, DEV_BOT }

    /**
     * Alert ids equal to this value share the monitor notification's PendingIntent slot and would
     * overwrite its destination.
     */
    const val MONITOR_FOREGROUND_NOTIFICATION_ID = 9001

    /**
     * Channel registration for Android 8.0+ (API 26+).
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            val spikeChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESC
                enableVibration(true)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            val tradesChannel = NotificationChannel(
                CHANNEL_TRADES_ID,
                CHANNEL_TRADES_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_TRADES_DESC
                enableVibration(true)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            val devBotChannel = NotificationChannel(
                CHANNEL_DEV_BOT_ID,
                CHANNEL_DEV_BOT_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DEV_BOT_DESC
                enableVibration(true)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            // Low importance keeps frequent monitor updates silent and out of heads-up display.
            val monitorChannel = NotificationChannel(
                CHANNEL_MONITOR_ID,
                CHANNEL_MONITOR_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = CHANNEL_MONITOR_DESC
                setShowBadge(false)
            }

            // The system keeps a channel's importance, vibration and lights after first creation,
            // so later edits here only change name and description unless the ID changes.
            manager.createNotificationChannel(spikeChannel)
            manager.createNotificationChannel(tradesChannel)
            manager.createNotificationChannel(devBotChannel)
            manager.createNotificationChannel(monitorChannel)
        }
    }

    /**
     * Validates Android 13+ (API 33) runtime permission.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        // Below API 33 the permission is granted at install.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    private fun buildContentIntent(context: Context, destination: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a service or application context start the activity. CLEAR_TOP with
            // SINGLE_TOP reuses a running MainActivity, which gets the extra through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_DESTINATION, destination)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Posts a heads-up alert into the system tray, routed to the channel matching its category.
     * Does nothing without notification permission; posting failures are ignored.
     */
    fun postAlertNotification(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
        isTradeAlert: Boolean = false,
        category: AlertCategory? = null
    ) {
        // The check comes before ensureChannel, so without permission no channels are created
        // here.
        if (!hasNotificationPermission(context)) return

        ensureChannel(context)

        // An explicit category always wins over isTradeAlert. DEV_BOT can only be reached by
        // passing the category.
        val resolvedCategory = category ?: if (isTradeAlert) AlertCategory.DAY_TRADER else AlertCategory.RADAR
        val targetChannelId = when (resolvedCategory) {
            AlertCategory.DAY_TRADER -> CHANNEL_TRADES_ID
            AlertCategory.DEV_BOT -> CHANNEL_DEV_BOT_ID
            AlertCategory.RADAR -> CHANNEL_ID
        }
        val targetDestination = when (resolvedCategory) {
            AlertCategory.DAY_TRADER -> DEST_TRADE_BOT
            AlertCategory.DEV_BOT -> DEST_DEV_BOT
            AlertCategory.RADAR -> DEST_RADAR
        }

        // The notification id doubles as the request code, so each id gets its own PendingIntent.
        // Reposting an id replaces that intent's destination extra through FLAG_UPDATE_CURRENT.
        val pendingIntent = buildContentIntent(context, targetDestination, notificationId)

        // On API 26+ the channel's settings govern alerting. Priority and defaults here only take
        // effect on older versions.
        val builder = NotificationCompat.Builder(context, targetChannelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notification = builder.build()

        // Posting failures are swallowed so the caller never crashes.
        runCatching {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(notificationId, notification)
        }
    }

    fun buildMonitorForegroundNotification(
        context: Context,
        openTradesCount: Int,
        netProfitUsd: Double
    ): Notification {
        ensureChannel(context)
        // Locale.US keeps the decimal point, and the + forces a sign, so 12.5 gives "$+12.50" and
        // -3 gives "$-3.00".
        val pnlStr = String.format(Locale.US, "%+.2f", netProfitUsd)
        // Zero or a negative count falls back to the scanning text.
        val body = if (openTradesCount > 0) {
            "Monitoring $openTradesCount open position(s) • Net PnL $${pnlStr} • Pop-up alerts active"
        } else {
            "Scanning live DEX spikes & watchlist • Net PnL $${pnlStr}"
        }
        return NotificationCompat.Builder(context, CHANNEL_MONITOR_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("MoonPot Live Alerts & PnL Widget")
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(
                buildContentIntent(
                    context,
                    DEST_TRADE_BOT,
                    MONITOR_FOREGROUND_NOTIFICATION_ID
                )
            )
            .build()
    }
}
