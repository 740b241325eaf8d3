/*
 * Keeps market monitoring running in two tiers and performs the monitoring itself. The first tier
 * is a persisted periodic JobScheduler job that is registered once. The second is a foreground
 * service, started only when the process is in the foreground and alerts or open positions give it
 * something to do. startForegroundMonitorIfEligible schedules the job before it tries the service,
 * so the job exists even if the service start is refused. runMonitorPass loads positions and alert
 * config, fetches a live feed under a timeout, fills price gaps with per-token searches, rewrites
 * the widget snapshot, then posts day-trade, watchlist and spike notifications, each gated by a
 * cooldown key in WidgetStateStore.
 */
package com.example.core

import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import com.example.data.repository.MarketRepository
import com.example.data.repository.searchTokens
import com.example.data.security.SecurityVaultManager
import com.example.ui.viewmodel.DayTraderEngine
import com.example.widget.BackgroundAlertConfig
import com.example.widget.MoonPulsePnlWidgetProvider
import com.example.widget.WidgetOpenTradeSummary
import com.example.widget.WidgetStateStore
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Coordinates:
 * - A periodic JobScheduler fallback for monitoring while closed.
 * - An optional foreground service for "immediate" monitoring while the app is open/visible.
 * - The actual monitor pass (network + engine refresh + notifications + widgets).
 */
object BackgroundMarketMonitorRunner {
    private const val TAG = "BgMarketMonitor"

    /**
     * This id is both the key for the already-pending check and the id the job is scheduled under,
     * so it must stay constant for that check to find the persisted job.
     */
    private const val JOB_ID = 44019

    fun schedulePeriodicJob(context: Context) {
        val appCtx = context.applicationContext
        // Returns silently when the scheduler service is unavailable. The early return on a
        // pending job means the period and constraints of an existing job are never updated here.
        val js = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return

        // If already scheduled, do nothing.
        if (js.allPendingJobs.any { it.id == JOB_ID }) return

        // setPersisted(true) needs the RECEIVE_BOOT_COMPLETED permission, and schedule() throws
        // without it. That exception lands in the runCatching below and is only logged.
        val serviceComponent = ComponentName(appCtx, MoonPulseSpikeJobService::class.java)
        // Runs every 15 minutes.
        val builder = JobInfo.Builder(JOB_ID, serviceComponent)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L)
            .setPersisted(true)

        // Only thrown exceptions are caught. A RESULT_FAILURE return value from schedule() is not
        // checked, so callers get no signal either way.
        runCatching {
            js.schedule(builder.build())
        }.onFailure { e ->
            Log.w(TAG, "Unable to schedule periodic spike job: ${e.message}")
        }
    }

    /**
     * Starts a foreground service only while the app is foregrounded (UI visible).
     * While closed, the periodic JobScheduler provides a best-effort "live"-like monitoring.
     */
    fun startForegroundMonitorIfEligible(context: Context) {
        val appCtx = context.applicationContext

        // If loading fails, a default BackgroundAlertConfig is used. If the snapshot fails to
        // load, openCount falls back to 0.
        val config = runCatching { WidgetStateStore.loadBackgroundAlertConfig(appCtx) }
            .getOrElse { BackgroundAlertConfig() }

        val openCount = runCatching { WidgetStateStore.loadSnapshot(appCtx).openCount }.getOrDefault(0)

        // Only keep a foreground monitor when alerts are enabled OR there is something worth monitoring.
        val shouldMonitorForeground = config.anyAlertsEnabled || (openCount > 0)
        // With alerts disabled and 0 open positions, this returns before schedulePeriodicJob, so
        // this path registers neither the job nor the service.
        if (!shouldMonitorForeground) return

        // Still allow the periodic JobScheduler to schedule itself in case service is denied.
        schedulePeriodicJob(appCtx)

        // Checking process importance requires usage of android.app.ActivityManager.
        val isForeground = runCatching {
            // getMyMemoryState fills the info for the calling process. Only IMPORTANCE_FOREGROUND
            // passes, so a visible but lower-importance process counts as background, and any
            // exception counts as background too.
            val processInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(processInfo)
            processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }.getOrDefault(false)

        if (!isForeground) return

        val serviceIntent = Intent(appCtx, MoonPulseBackgroundMonitorService::class.java)
        runCatching {
            // From API 26, a service started with startForegroundService must call startForeground
            // within a short system deadline. Newer Android versions can also throw when this is
            // called from the background; the runCatching below catches that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(appCtx, serviceIntent)
            } else {
                appCtx.startService(serviceIntent)
            }
            // If the foreground service can't start (process restrictions), we still keep the periodic JobScheduler.
        }.onFailure { e ->
            Log.w(TAG, "Deferred foreground service start; periodic JobScheduler remains active: ${e.message}")
        }
    }

    /**
     * Errors are swallowed without logging. The periodic job is not cancelled, so background
     * passes keep running after this call.
     */
    fun stopForegroundMonitor(context: Context) {
        val appCtx = context.applicationContext
        runCatching {
            appCtx.stopService(Intent(appCtx, MoonPulseBackgroundMonitorService::class.java))
        }
    }

    /**
     * One monitor pass.
     * - Update widgets/snapshot for open positions.
     * - Run watchlist price-change alerts.
     * - Run live spike alerts (and gem-flag alerts), via MarketRepository.
     */
    suspend fun runMonitorPass(context: Context, marketRepo: MarketRepository = MarketRepository()) {
        val appCtx = context.applicationContext

        // 1) Load saved positions + config
        val config = WidgetStateStore.loadBackgroundAlertConfig(appCtx)
        val vault = SecurityVaultManager(appCtx)
        // A decode or vault failure becomes an empty list. The pass then treats it exactly like
        // having no positions.
        val savedPositions: List<DayTradePosition> = runCatching {
            DayTraderEngine.decodePositionsJson(vault.loadDayTradePositionsJson())
        }.getOrElse { emptyList() }
        val openPositions = savedPositions.filter { !it.isClosed }
        val watchedTokens = config.watchedTokens

        // 2) Fetch live feed (used for widget price movement + spike/gem detection)
        val marketFeed: List<MemecoinMarketItem> = withTimeoutOrNull(8_000L) {
            marketRepo.fetchLiveMarketFeed().getOrDefault(emptyList())
        }.orEmpty()
        // Keys are lowercased so lookups ignore address case. The map is mutable so fallback
        // search results can be added to it.
        val feedByAddress = marketFeed.associateBy { it.tokenAddress.lowercase() }.toMutableMap()

        // 2b) For open positions and watchlist tokens not in the discovery feed,
        // look up their current price via token search so the widget PnL stays live.
        val missingAddresses = (openPositions.map { it.tokenAddress } + watchedTokens.map { it.tokenAddress })
            .map { it.trim() }
            .filter { it.isNotBlank() && !feedByAddress.containsKey(it.lowercase()) }
            .distinct()
            .take(8) // cap fallback calls to avoid excessive requests
        for (addr in missingAddresses) {
            // Each search is capped at 3 s, so the worst case is 8 × 3 s = 24 s on top of the 8 s
            // feed wait. The highest-liquidity match wins, and a timeout or an empty result skips
            // that address.
            val info = withTimeoutOrNull(3_000L) {
                marketRepo.searchTokens(addr).getOrDefault(emptyList()).maxByOrNull { it.liquidityUsd }
            } ?: continue
            if (info.priceUsd > 0.0) {
                // The result is stored under its own returned address. If that differs from the
                // searched one, the position's lookup still misses. A zero price is never stored,
                // so the position keeps its old quote.
                feedByAddress[info.tokenAddress.lowercase()] = info
            }
        }

        // 3) Update widget snapshot from open positions
        val prevSnapshot = WidgetStateStore.loadSnapshot(appCtx)
        // This is true only when there are no saved positions and a snapshot was written before.
        // On a first run (lastUpdatedMs 0), the else branch writes zeroed stats instead.
        val noActivity = savedPositions.isEmpty() && prevSnapshot.lastUpdatedMs != 0L
        if (noActivity) {
            // Still refresh "lastUpdatedMs" so widgets don't look stale, even when there are no positions.
            WidgetStateStore.saveRawSnapshot(appCtx, prevSnapshot.copy(lastUpdatedMs = System.currentTimeMillis()))
            MoonPulsePnlWidgetProvider.updateAllWidgets(appCtx)
        } else {
            // If we have updated quotes from the live feed, apply them so PnL is not stale.
            val updatedPositions = savedPositions.map { position ->
                val item = feedByAddress[position.tokenAddress.lowercase()]
                // A missing quote or a price of 0 leaves the position unchanged. Closed positions
                // are never repriced.
                val price = item?.priceUsd?.takeIf { it > 0.0 }
                if (position.isClosed || price == null) {
                    position
                } else {
                    // The peak only ratchets up: with peak 1.2 and price 1.0 it stays 1.2; with
                    // price 1.5 it becomes 1.5.
                    position.copy(
                        currentPriceUsd = price,
                        peakPriceUsd = max(position.peakPriceUsd, price)
                    )
                }
            }
            val stats = DayTraderEngine.computeStats(updatedPositions)
            val openUpdated = updatedPositions.filter { !it.isClosed }
            // Sorting by absolute net profit ranks large losers alongside winners: −50 USD sorts
            // ahead of +30 USD.
            val summaries = openUpdated
                .sortedByDescending { abs(it.netProfitUsd) }
                .take(3)
                .map {
                    WidgetOpenTradeSummary(
                        symbol = it.symbol,
                        chainId = it.chainId,
                        tokenAddress = it.tokenAddress,
                        entryPriceUsd = it.entryPriceUsd,
                        currentPriceUsd = it.currentPriceUsd,
                        pnlPct = it.rawPnlPct,
                        netProfitUsd = it.netProfitUsd
                    )
                }

            // copy keeps every snapshot field not listed here from the previous snapshot.
            WidgetStateStore.saveRawSnapshot(
                appCtx,
                prevSnapshot.copy(
                    netProfitUsd = stats.netProfitUsd,
                    winRatePct = stats.winRatePct,
                    winCount = stats.winCount,
                    lossCount = stats.lossCount,
                    openCount = openUpdated.size,
                    lastUpdatedMs = System.currentTimeMillis(),
                    topOpenTrades = summaries
                )
            )
            MoonPulsePnlWidgetProvider.updateAllWidgets(appCtx)
            
            // Day-trade milestone / position alerts while app is closed
            if (config.dayTraderAlertsEnabled) {
                // The else-if chain posts at most one alert per position per pass. Because each
                // cooldown check sits behind &&, a 120 % position whose 2x key is still cooling
                // falls through to the 25 % profit check and can fire that alert instead.
                for (position in openUpdated) {
                    if (position.rawPnlPct >= 100.0 &&
                        WidgetStateStore.shouldFireAlertWithCooldown(appCtx, "bg_pos_2x_${position.id}", 30 * 60_000L)
                    ) {
                        // The id is derived from a fixed prefix plus the position id, so it is the
                        // same on every pass for a given position and tier.
                        NotificationHelper.postAlertNotification(
                            context = appCtx,
                            notificationId = "pos2x_${position.id}".hashCode(),
                            title = "2x Runner Hit: ${position.symbol}",
                            body = "${position.symbol} reached +${"%.1f".format(Locale.US, position.rawPnlPct)}% " +
                                "(+$${"%.2f".format(Locale.US, position.netProfitUsd)})! " +
                                "Tap to inspect or take profits.",
                            isTradeAlert = true,
                            category = NotificationHelper.AlertCategory.DAY_TRADER
                        )
                    } else if (position.rawPnlPct >= 25.0 &&
                        WidgetStateStore.shouldFireAlertWithCooldown(appCtx, "bg_pos_up_${position.id}", 20 * 60_000L)
                    ) {
                        NotificationHelper.postAlertNotification(
                            context = appCtx,
                            notificationId = "posup_${position.id}".hashCode(),
                            title = "Profit Alert: ${position.symbol} +${"%.0f"
                                .format(Locale.US, position.rawPnlPct)}%",
                            body = "${position.symbol} is up +$${"%.2f".format(Locale.US, position.netProfitUsd)}. " +
                                "Open Day Trader to manage or lock profit.",
                            isTradeAlert = true,
                            category = NotificationHelper.AlertCategory.DAY_TRADER
                        )
                    } else if (position.rawPnlPct <= -4.0 &&
                        WidgetStateStore.shouldFireAlertWithCooldown(appCtx, "bg_pos_stop_${position.id}", 12 * 60_000L)
                    ) {
                        NotificationHelper.postAlertNotification(
                            context = appCtx,
                            notificationId = "posstop_${position.id}".hashCode(),
                            title = "Stop Alert: ${position.symbol} ${"%.1f".format(Locale.US, position.rawPnlPct)}%",
                            body = "${position.symbol} crossed -4% drawdown threshold while closed. " +
                                "Tap to open & exit if needed.",
                            isTradeAlert = true,
                            category = NotificationHelper.AlertCategory.DAY_TRADER
                        )
                    }
                }
            }
            }

        // 5) Watchlist price alerts while app is closed
        if (config.liveAlertsEnabled && marketFeed.isNotEmpty()) {
            // Lookups include fallback search results, but this whole block is skipped when the
            // discovery feed itself came back empty.
            for (watched in watchedTokens) {
                val currentItem = feedByAddress[watched.tokenAddress.lowercase()] ?: continue
                // Despite its name, this takes the larger of the 5 m and 1 h changes.
                val change5m = maxOf(currentItem.priceChange5m, currentItem.priceChange1h)
                // This is the change against the saved price: last 0.010 and now 0.012 give 20 %.
                // A saved price of 0 yields 0 so no division by zero happens.
                val customDelta = if (watched.lastKnownPriceUsd > 0.0) {
                    ((currentItem.priceUsd - watched.lastKnownPriceUsd) / watched.lastKnownPriceUsd) * 100.0
                } else 0.0

                val maxSpikePct = maxOf(change5m, customDelta)
                // With alertSpikePct 15, a 20 % move fires while 14.9 % does not.
                if (maxSpikePct >= watched.alertSpikePct) {
                    val cooldownKey = "bg_wl_${watched.tokenAddress.lowercase()}"
                    // This uses the store's default cooldown window, unlike the explicit windows
                    // passed elsewhere.
                    if (WidgetStateStore.shouldFireAlertWithCooldown(appCtx, cooldownKey)) {
                        NotificationHelper.postAlertNotification(
                            context = appCtx,
                            notificationId = "wl_${watched.tokenAddress}".hashCode(),
                            title = "Watchlist Spike: ${currentItem.symbol}",
                            body = "${currentItem.symbol} surged +${"%.1f".format(Locale.US, maxSpikePct)}% " +
                                "(LP $${currentItem.liquidityUsd.toInt()}). Tap to view live chart.",
                            isTradeAlert = false
                        )
                    }
                }
            }
        }

        // 6) Live opportunity/gem alerts while closed (uses Market feed)
        if (config.liveAlertsEnabled && marketFeed.isNotEmpty()) {
            // The cooldown check is the last condition, so it runs only for items passing the
            // other filters, in feed order. The first such item whose cooldown allows it is the
            // only market alert this pass.
            val topSpike = marketFeed.firstOrNull { item ->
                item.isSuddenSpike &&
                    item.liquidityUsd >= 25_000.0 &&
                    DayTraderEngine.hasGenuineTokenPhoto(item) &&
                    WidgetStateStore.shouldFireAlertWithCooldown(appCtx, "bg_mkt_${item.id}", 20 * 60_000L)
            }
            if (topSpike != null) {
                // A gem requires both a new launch and a score of at least 72. A spike at score 71
                // gets the plain spike title.
                val isGem = topSpike.isNewLaunch && topSpike.gemPotentialScore >= 72
                NotificationHelper.postAlertNotification(
                    context = appCtx,
                    notificationId = topSpike.id.hashCode(),
                    title = if (isGem) "${"GEM_SIGNAL".replace('_', ' ')}: ${topSpike.symbol}" else "Sudden DEX Spike: ${topSpike.symbol}",
                    body = "${topSpike.symbol} on ${topSpike.chainId.uppercase()} surged " +
                        "+${"%.1f".format(Locale.US, max(topSpike.priceChange5m, topSpike.priceChange1h))}% • Gem ${topSpike.gemPotentialScore}/100.",
                    isTradeAlert = false
                )
            }
        }
    }
}
