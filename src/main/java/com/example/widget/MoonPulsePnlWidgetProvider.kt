/*
 * Draws the home-screen PnL widget from a stored snapshot and handles its refresh button. The
 * system's onUpdate and the companion's updateAllWidgets both load a snapshot through
 * WidgetStateStore and render each widget id with buildRemoteViews. The refresh button broadcasts
 * ACTION_REFRESH_PNL back to this provider. onReceive then runs one BackgroundMarketMonitorRunner
 * pass on the IO dispatcher and afterwards redraws every widget from a freshly loaded snapshot,
 * whether or not the pass succeeded.
 */
package com.example.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews

import com.example.MainActivity
import com.example.R
import com.example.core.BackgroundMarketMonitorRunner

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MoonPulsePnlWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Custom broadcast action set on the refresh button's PendingIntent; onReceive matches on
         * it to start a monitor pass.
         */
        const val ACTION_REFRESH_PNL = "com.example.widget.ACTION_REFRESH_PNL"

        /**
         * Redraws every placed instance of this widget outside a widget broadcast. It returns
         * quietly if the manager is unavailable, the id lookup throws, or no widgets are placed,
         * and it loads the snapshot once for all ids.
         */
        fun updateAllWidgets(context: Context) {
            val appCtx = context.applicationContext
            val widgetManager = AppWidgetManager.getInstance(appCtx) ?: return
            val widgetIds = runCatching {
                widgetManager.getAppWidgetIds(ComponentName(appCtx, MoonPulsePnlWidgetProvider::class.java))
            }.getOrNull() ?: return
            if (widgetIds.isEmpty()) return

            val snapshot = WidgetStateStore.loadSnapshot(appCtx)
            widgetIds.forEach { widgetId ->
                widgetManager.updateAppWidget(widgetId, buildRemoteViews(appCtx, snapshot))
            }
        }

        /**
         * Builds a new RemoteViews for one widget, filling six text areas, the progress bar and
         * two click targets from the snapshot and context alone.
         */
        fun buildRemoteViews(context: Context, snapshot: WidgetPnlSnapshot): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_moonpulse_pnl)

            // 1. Net PnL formatting & coloring
            val pnlSign = if (snapshot.netProfitUsd >= 0) "+" else "-"
            // Sign and magnitude are written separately, so -12.345 shows as -$12.35 and exactly
            // zero counts as a gain, +$0.00.
            views.setTextViewText(R.id.widget_net_pnl, "${pnlSign}$" + String.format(Locale.US, "%.2f", Math.abs(snapshot.netProfitUsd)))
            views.setTextColor(R.id.widget_net_pnl, if (snapshot.netProfitUsd >= 0) Color.parseColor("#00FFA3") else Color.parseColor("#FF4D6D"))

            // 2. Win Rate & Gains Tracker
            val wrText = if (snapshot.winCount + snapshot.lossCount > 0) {
                "WR ${String.format(Locale.US, "%.1f%%", snapshot.winRatePct)} (${snapshot.winCount}W/${snapshot.lossCount}L)"
            } else {
                "WR Ready (0W/0L)"
            }
            views.setTextViewText(R.id.widget_win_rate, wrText)

            // 3. Rent Target Progress Bar (goal floor of $100)
            val goalProgressUsd = snapshot.netProfitUsd.coerceAtLeast(0.0)
            // Losses count as zero progress and the divisor is at least 100. With profit 45 and
            // target 300 this gives 15%; with target 60 it divides by 100 and gives 45%; with
            // profit 450 and target 300 it reaches 150 and is clamped to 100.
            val goalPct = ((goalProgressUsd / snapshot.rentTargetUsd.coerceAtLeast(100.0)) * 100).toInt().coerceIn(0, 100)
            views.setTextViewText(R.id.widget_rent_goal_text, "Goal $${String.format(Locale.US, "%.0f", goalProgressUsd)} / $${snapshot.rentTargetUsd.toInt()} (${goalPct}%)")
            views.setProgressBar(R.id.widget_rent_progress, 100, goalPct, false)

            // 4. Status badge
            val badgeText = if (snapshot.isAutoRunning) "AUTO LIVE" else snapshot.executionModeBadge
            views.setTextViewText(R.id.widget_status_badge, badgeText)
            views.setTextColor(R.id.widget_status_badge, if (snapshot.isAutoRunning) Color.parseColor("#00FFA3") else Color.parseColor("#FFB800"))

            // 5. Live Open Trades Preview Line (e.g. "2 Open: PEPE -18.4%  |  CAT -12.1%")
            val openLine = if (snapshot.openCount == 0 || snapshot.topOpenTrades.isEmpty()) {
                "0 Open Positions • Tap to open Day Trader"
            } else {
                // At most two trades are previewed, while the count shows every open one. A
                // negative pnlPct already gets its minus from the format, so only gains get an
                // explicit plus, as in "CAT -12.1%".
                val preview = snapshot.topOpenTrades.take(2).joinToString("  |  ") { t ->
                    val dir = if (t.pnlPct >= 0) "+" else ""
                    "${t.symbol} $dir${String.format(Locale.US, "%.1f%%", t.pnlPct)}"
                }
                "${snapshot.openCount} Open: $preview"
            }
            views.setTextViewText(R.id.widget_open_trades_line, openLine)

            // 6. Last Synced Status
            val syncTimeText = if (snapshot.lastUpdatedMs > 0) {
                // A new formatter is made per call because SimpleDateFormat is not thread-safe; it
                // prints in the device's default time zone.
                val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)
                "Synced " + fmt.format(Date(snapshot.lastUpdatedMs)) + " • Tap card to trade"
            } else {
                "Tap Sync to refresh live PnL & DEX prices"
            }
            views.setTextViewText(R.id.widget_updated_at, syncTimeText)

            // Tapping the card opens MainActivity at the trade bot destination
            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
                // with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("extra_open_destination", "trade_bot")
            }
            // Request codes 7701 and 7702 differ so the open and refresh PendingIntents stay
            // distinct. FLAG_UPDATE_CURRENT replaces extras on an existing match, and
            // FLAG_IMMUTABLE is required when targeting Android 12 or later.
            val openAppPendingIntent = PendingIntent.getActivity(
                context,
                7701,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root_container, openAppPendingIntent)

            // Refresh action button routing
            val refreshIntent = Intent(context, MoonPulsePnlWidgetProvider::class.java).apply {
                action = ACTION_REFRESH_PNL
            }
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                7702,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_refresh_btn, refreshPendingIntent)

            return views
        }
    }

    /**
     * System-driven update: renders only the ids passed in, sharing one snapshot across them.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val snapshot = WidgetStateStore.loadSnapshot(context)
        appWidgetIds.forEach { widgetId ->
            appWidgetManager.updateAppWidget(widgetId, buildRemoteViews(context, snapshot))
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first lets AppWidgetProvider route standard widget broadcasts, such as
        // updates, to onUpdate.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH_PNL) {
            // goAsync keeps the broadcast alive after onReceive returns until finish is called, so
            // the background pass is not cut off.
            val pendingResult = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                // The finally block redraws and releases the pending result even if the monitor
                // pass throws.
                try {
                    // Trigger one full monitor pass
                    BackgroundMarketMonitorRunner.runMonitorPass(context.applicationContext)
                } finally {
                    updateAllWidgets(context.applicationContext)
                    pendingResult.finish()
                }
            }
        }
    }
}
