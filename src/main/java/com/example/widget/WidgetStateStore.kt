/*
 * Stores a live profit-and-loss snapshot and background alert settings in one private
 * SharedPreferences file, and reads them back with defaults filled in. saveSnapshot reduces
 * trading stats and positions to a snapshot and passes it to saveRawSnapshot, which stores doubles
 * as raw long bits and the top trades as a JSON array string; loadSnapshot reverses that encoding.
 * A parallel save and load pair keeps the alert flags and a capped watchlist as JSON.
 * shouldFireAlertWithCooldown keeps a JSON map of last-fire times per alert key in the same file.
 * Every public method is @Synchronized on this object, so its read-modify-write steps don't
 * interleave within the process, and every write uses commit, which blocks until the data is
 * stored.
 */
package com.example.widget

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTraderStats
import com.example.data.model.WatchlistToken
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object WidgetStateStore {
    private const val PREFS_NAME = "moonpot_live_pnl_widget_prefs"

    /**
     * SharedPreferences has no double setter, so each key ending in _BITS holds Double.toRawBits
     * as a Long, which round-trips the exact value.
     */
    private const val KEY_NET_PROFIT_BITS = "net_profit_bits"
    private const val KEY_WIN_RATE_BITS = "win_rate_bits"
    private const val KEY_WIN_COUNT = "win_count"
    private const val KEY_LOSS_COUNT = "loss_count"
    private const val KEY_RENT_TARGET_BITS = "rent_target_bits"
    private const val KEY_OPEN_COUNT = "open_count"
    private const val KEY_IS_AUTO_RUNNING = "is_auto_running"
    private const val KEY_MODE_BADGE = "mode_badge"
    private const val KEY_LAST_UPDATED_MS = "last_updated_ms"
    private const val KEY_TOP_OPEN_TRADES_JSON = "top_open_trades_json"

    private const val KEY_LIVE_ALERTS_ENABLED = "live_alerts_enabled"
    private const val KEY_DAY_TRADER_ALERTS_ENABLED = "day_trader_alerts_enabled"
    private const val KEY_DEV_BOT_ALERTS_ENABLED = "dev_bot_alerts_enabled"
    private const val KEY_WATCHED_TOKENS_JSON = "watched_tokens_json"
    private const val KEY_ALERT_COOLDOWNS_JSON = "alert_cooldowns_json"

    /**
     * Using the application context means every caller's Context opens the same named preferences
     * file.
     */
    private fun prefs(context: Context) = context
        .applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun saveSnapshot(
        context: Context,
        stats: DayTraderStats,
        positions: List<DayTradePosition>,
        rentTargetUsd: Double,
        isAutoRunning: Boolean,
        executionModeBadge: String
    ) {
        // Only positions that aren't closed count toward openCount and the top-trade list.
        val openPositions = positions.filterNot { it.isClosed }
        // Trades are ranked by the size of their net profit, so large losses rank beside large
        // gains. For example, -50, +20, +5 and -1 keep -50, +20 and +5.
        val topOpenTrades = openPositions
            .sortedByDescending { abs(it.netProfitUsd) }
            .take(3)
            .map { pos ->
                WidgetOpenTradeSummary(
                    symbol = pos.symbol,
                    chainId = pos.chainId,
                    tokenAddress = pos.tokenAddress,
                    entryPriceUsd = pos.entryPriceUsd,
                    currentPriceUsd = pos.currentPriceUsd,
                    pnlPct = pos.rawPnlPct,
                    netProfitUsd = pos.netProfitUsd
                )
            }

        // The rent target is floored at 100, so 40 is stored as 100. The timestamp is taken at
        // save time.
        saveRawSnapshot(
            context = context,
            snapshot = WidgetPnlSnapshot(
                netProfitUsd = stats.netProfitUsd,
                winRatePct = stats.winRatePct,
                winCount = stats.winCount,
                lossCount = stats.lossCount,
                rentTargetUsd = rentTargetUsd.coerceAtLeast(100.0),
                openCount = openPositions.size,
                isAutoRunning = isAutoRunning,
                executionModeBadge = executionModeBadge,
                lastUpdatedMs = System.currentTimeMillis(),
                topOpenTrades = topOpenTrades
            )
        )
    }

    @Synchronized
    fun saveRawSnapshot(context: Context, snapshot: WidgetPnlSnapshot) {
        // The JSON field names here must match the ones loadSnapshot reads back.
        val arr = JSONArray()
        snapshot.topOpenTrades.forEach { item ->
            val obj = JSONObject().apply {
                put("symbol", item.symbol)
                put("chainId", item.chainId)
                put("tokenAddress", item.tokenAddress)
                put("entryPriceUsd", item.entryPriceUsd)
                put("currentPriceUsd", item.currentPriceUsd)
                put("pnlPct", item.pnlPct)
                put("netProfitUsd", item.netProfitUsd)
            }
            arr.put(obj)
        }

        // All fields go through one editor, so they are written together. commit returns a success
        // flag, which is not used here.
        prefs(context).edit()
            .putLong(KEY_NET_PROFIT_BITS, snapshot.netProfitUsd.toRawBits())
            .putLong(KEY_WIN_RATE_BITS, snapshot.winRatePct.toRawBits())
            .putInt(KEY_WIN_COUNT, snapshot.winCount)
            .putInt(KEY_LOSS_COUNT, snapshot.lossCount)
            .putLong(KEY_RENT_TARGET_BITS, snapshot.rentTargetUsd.toRawBits())
            .putInt(KEY_OPEN_COUNT, snapshot.openCount)
            .putBoolean(KEY_IS_AUTO_RUNNING, snapshot.isAutoRunning)
            .putString(KEY_MODE_BADGE, snapshot.executionModeBadge)
            .putLong(KEY_LAST_UPDATED_MS, snapshot.lastUpdatedMs)
            .putString(KEY_TOP_OPEN_TRADES_JSON, arr.toString())
            .commit()
    }

    @Synchronized
    fun loadSnapshot(context: Context): WidgetPnlSnapshot {
        val p = prefs(context)
        val netProfit = if (p.contains(KEY_NET_PROFIT_BITS)) {
            Double.fromBits(p.getLong(KEY_NET_PROFIT_BITS, 0L))
        } else {
            0.0
        }
        val winRate = if (p.contains(KEY_WIN_RATE_BITS)) {
            Double.fromBits(p.getLong(KEY_WIN_RATE_BITS, 0L))
        } else {
            0.0
        }
        // A missing rent target defaults to 2000. A stored value below 100 is raised to 100 again
        // on load.
        val rentTarget = if (p.contains(KEY_RENT_TARGET_BITS)) {
            Double.fromBits(p.getLong(KEY_RENT_TARGET_BITS, 0L)).coerceAtLeast(100.0)
        } else {
            2000.0
        }

        val topTrades = mutableListOf<WidgetOpenTradeSummary>()
        val raw = p.getString(KEY_TOP_OPEN_TRADES_JSON, "").orEmpty()
        if (raw.isNotBlank()) {
            // If the JSON is malformed, parsing stops without throwing. Trades parsed before the
            // error are kept and the rest are dropped.
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    // Entries that aren't objects are skipped, and missing fields fall back to
                    // placeholder defaults.
                    val obj = arr.optJSONObject(i) ?: continue
                    topTrades.add(
                        WidgetOpenTradeSummary(
                            symbol = obj.optString("symbol", "TOKEN"),
                            chainId = obj.optString("chainId", "solana"),
                            tokenAddress = obj.optString("tokenAddress", ""),
                            entryPriceUsd = obj.optDouble("entryPriceUsd", 0.0),
                            currentPriceUsd = obj.optDouble("currentPriceUsd", 0.0),
                            pnlPct = obj.optDouble("pnlPct", 0.0),
                            netProfitUsd = obj.optDouble("netProfitUsd", 0.0)
                        )
                    )
                }
            }
        }

        // Counts default to 0 and the auto flag to false. The mode badge becomes STANDBY when it
        // is missing or blank.
        return WidgetPnlSnapshot(
            netProfitUsd = netProfit,
            winRatePct = winRate,
            winCount = p.getInt(KEY_WIN_COUNT, 0),
            lossCount = p.getInt(KEY_LOSS_COUNT, 0),
            rentTargetUsd = rentTarget,
            openCount = p.getInt(KEY_OPEN_COUNT, 0),
            isAutoRunning = p.getBoolean(KEY_IS_AUTO_RUNNING, false),
            executionModeBadge = p.getString(KEY_MODE_BADGE, "STANDBY").orEmpty().ifBlank { "STANDBY" },
            lastUpdatedMs = p.getLong(KEY_LAST_UPDATED_MS, 0L),
            topOpenTrades = topTrades
        )
    }

    @Synchronized
    fun saveBackgroundAlertConfig(
        context: Context,
        liveAlertsEnabled: Boolean,
        watchlist: List<WatchlistToken>,
        dayTraderAlertsEnabled: Boolean = true,
        devBotAlertsEnabled: Boolean = true
    ) {
        val arr = JSONArray()
        // Only the first 25 watchlist tokens are stored. Any beyond that are silently dropped.
        watchlist.take(25).forEach { token ->
            arr.put(
                JSONObject().apply {
                    put("tokenAddress", token.tokenAddress)
                    put("chainId", token.chainId)
                    put("symbol", token.symbol)
                    put("alertSpikePct", token.alertSpikePct)
                    put("lastKnownPriceUsd", token.lastKnownPriceUsd)
                }
            )
        }
        prefs(context).edit()
            .putBoolean(KEY_LIVE_ALERTS_ENABLED, liveAlertsEnabled)
            .putBoolean(KEY_DAY_TRADER_ALERTS_ENABLED, dayTraderAlertsEnabled)
            .putBoolean(KEY_DEV_BOT_ALERTS_ENABLED, devBotAlertsEnabled)
            .putString(KEY_WATCHED_TOKENS_JSON, arr.toString())
            .commit()
    }

    @Synchronized
    fun loadBackgroundAlertConfig(context: Context): BackgroundAlertConfig {
        val p = prefs(context)
        // All three alert flags default to enabled when nothing has been saved yet.
        val enabled = p.getBoolean(KEY_LIVE_ALERTS_ENABLED, true)
        val dayTraderAlertsEnabled = p.getBoolean(KEY_DAY_TRADER_ALERTS_ENABLED, true)
        val devBotAlertsEnabled = p.getBoolean(KEY_DEV_BOT_ALERTS_ENABLED, true)
        val tokens = mutableListOf<BackgroundWatchedToken>()
        val raw = p.getString(KEY_WATCHED_TOKENS_JSON, "").orEmpty()
        if (raw.isNotBlank()) {
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    // The address is trimmed, and entries with a blank or missing address are
                    // discarded. The spike threshold defaults to 15 when absent.
                    val tokenAddress = obj.optString("tokenAddress").trim()
                    if (tokenAddress.isBlank()) continue
                    tokens.add(
                        BackgroundWatchedToken(
                            tokenAddress = tokenAddress,
                            chainId = obj.optString("chainId", "solana"),
                            symbol = obj.optString("symbol", "TOKEN"),
                            alertSpikePct = obj.optDouble("alertSpikePct", 15.0),
                            lastKnownPriceUsd = obj.optDouble("lastKnownPriceUsd", 0.0)
                        )
                    )
                }
            }
        }
        return BackgroundAlertConfig(
            liveAlertsEnabled = enabled,
            dayTraderAlertsEnabled = dayTraderAlertsEnabled,
            devBotAlertsEnabled = devBotAlertsEnabled,
            watchedTokens = tokens
        )
    }

    @Synchronized
    fun shouldFireAlertWithCooldown(context: Context, alertKey: String, cooldownMs: Long = 600000L): Boolean {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        
        // A missing value reads as "{}". An unparsable one becomes an empty object, which clears
        // every recorded cooldown.
        val cooldownsJsonStr = p.getString(KEY_ALERT_COOLDOWNS_JSON, "{}").orEmpty()
        val outObj = kotlin.runCatching { JSONObject(cooldownsJsonStr) }.getOrElse { JSONObject() }
        
        // A key that has never fired reads as 0, so now minus 0 exceeds any normal cooldown and
        // the alert fires. With the default 600000 ms (ten minutes), a key last fired 300000 ms
        // ago returns false and nothing is written.
        val lastFiredMs = outObj.optLong(alertKey, 0L)
        if (now - lastFiredMs < cooldownMs) {
            return false
        }
        
        // Update cooldown timestamp
        outObj.put(alertKey, now)
        
        // Cleanup cooldowns older than 1 hour
        val oldAlerts = outObj.keys().asSequence().toList()
        // Entries whose time is more than 3600000 ms (one hour) old are removed, and the key just
        // stamped is kept. Once a key is pruned it reads as 0, so its next check fires.
        oldAlerts.forEach { key ->
            val kTime = outObj.optLong(key, 0L)
            if (now - kTime > 3600000L) {
                outObj.remove(key)
            }
        }
        
        // The map is written back only when the alert fires. A call suppressed by the cooldown
        // leaves the stored state unchanged.
        p.edit().putString(KEY_ALERT_COOLDOWNS_JSON, outObj.toString()).commit()
        return true
    }
}
