package com.example.ui.viewmodel

import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTradeRouterMode
import com.example.data.model.DayTradeStatus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object DayTraderEngine {
    fun computeConsecutiveLossStreaks(
        positions: List<DayTradePosition>,
        unbannedAfterMsByAddress: Map<String, Long>,
    ): Map<String, Int> {
        val streaks = mutableMapOf<String, Int>()
        val permanentlyBanned = mutableSetOf<String>()
        // Trades are ordered by close time, or by open time when there is no close time, so a
        // streak follows the order in which results happened.
        val ordered = positions
            .filter { it.isClosed || (it.isMoonbagActive && it.isWin) }
            .sortedBy { it.closedAtMs ?: it.openedAtMs }
        ordered.forEach { position ->
            val address = position.tokenAddress.trim().lowercase()
            // Once an address reaches two straight losses it is frozen, so later wins can no
            // longer reset it. Example: loss, loss, win gives a streak of 2 for that address.
            if (address.isBlank() || address in permanentlyBanned) return@forEach
            val unbanCutoff = unbannedAfterMsByAddress[address]
            val tradeTimeMs = position.closedAtMs ?: position.openedAtMs
            // Trades at or before the unban cutoff are skipped (the cutoff is inclusive), so an
            // unbanned token starts again from a clean streak.
            if (unbanCutoff != null && tradeTimeMs <= unbanCutoff) return@forEach
            // Active moonbag wins get through the filter, so they can reset a streak. Only closed
            // losses add to it.
            if (position.isWin) {
                streaks[address] = 0
            } else if (position.isClosed) {
                val count = (streaks[address] ?: 0) + 1
                streaks[address] = count
                // The address is banned on reaching two consecutive losses, not on going beyond
                // two.
                if (count >= 2) permanentlyBanned += address
            }
        }
        // Every banned address reports at least 2, even if its streak entry was never set.
        permanentlyBanned.forEach { address ->
            streaks[address] = maxOf(streaks[address] ?: 2, 2)
        }
        return streaks
    }

    fun encodeBannedAddressesJson(addresses: Set<String>): String {
        val arr = JSONArray()
        addresses.map { it.trim().lowercase() }.filter { it.isNotBlank() }.distinct().forEach { arr.put(it) }
        return arr.toString()
    }

    fun decodeBannedAddressesJson(raw: String): Set<String> = runCatching {
        // The `return` inside the inline `runCatching` leaves the whole function. Blank input
        // gives an empty set, and malformed JSON also falls back to empty.
        if (raw.isBlank()) return emptySet()
        val arr = JSONArray(raw)
        buildSet {
            for (i in 0 until arr.length()) {
                val a = arr.optString(i).trim().lowercase()
                if (a.isNotBlank()) add(a)
            }
        }
    }.getOrDefault(emptySet())

    @Throws(JSONException::class)
    fun encodePositionsJson(positions: List<DayTradePosition>): String {
        val arr = JSONArray()
        // Only the first 50 positions are written, and each keeps at most its latest 45 price
        // points.
        positions.take(50).forEach { pos ->
            arr.put(
                JSONObject().apply {
                    put("id", pos.id); put("symbol", pos.symbol); put("name", pos.name); put("chainId", pos.chainId)
                    put("dexId", pos.dexId); put("tokenAddress", pos.tokenAddress); put("iconUrl", pos.iconUrl ?: "")
                    put("mode", pos.mode.name); put("routerMode", pos.routerMode.name); put("status", pos.status.name)
                    put("investedUsd", pos.investedUsd); put("investedSol", pos.investedSol)
                    put("realizedUsd", pos.realizedUsd); put("realizedSol", pos.realizedSol)
                    put("moonbagUsd", pos.moonbagUsd); put("moonbagSol", pos.moonbagSol)
                    put("moonbagEntryPriceUsd", pos.moonbagEntryPriceUsd); put("remainingFraction", pos.remainingFraction)
                    put("highestScaleTierSold", pos.highestScaleTierSold); put("feesPaidUsd", pos.feesPaidUsd)
                    put("entryPriceUsd", pos.entryPriceUsd); put("currentPriceUsd", pos.currentPriceUsd); put("peakPriceUsd", pos.peakPriceUsd)
                    put("entryMarketCapUsd", pos.entryMarketCapUsd); put("entryLiquidityUsd", pos.entryLiquidityUsd)
                    put("priceHistoryUsd", JSONArray().apply { pos.priceHistoryUsd.takeLast(45).forEach { put(it) } })
                    put("confluenceScore", pos.confluenceScore); put("entryReason", pos.entryReason)
                    put("entrySignals", JSONArray().apply { pos.entrySignals.forEach { put(it) } })
                    put("routeUsed", pos.routeUsed); put("tradeWarning", pos.tradeWarning ?: "")
                    put("isProfitLocked", pos.isProfitLocked)
                    // Optional values are left out when null so that the decoder's `has()` checks
                    // give null again. Nullable strings are written as "" and read back as null.
                    pos.trailingFloorPct?.let { put("trailingFloorPct", it) }
                    put("txSignature", pos.txSignature ?: "")
                    put("exitTxSignature", pos.exitTxSignature ?: "")
                    put("executionLatencyMs", pos.executionLatencyMs); put("openedAtMs", pos.openedAtMs)
                    pos.closedAtMs?.let { put("closedAtMs", it) }; put("exitReason", pos.exitReason)
                    put("expectedExitUsd", pos.expectedExitUsd); put("slippageUsd", pos.slippageUsd); put("slippagePct", pos.slippagePct)
                    put("isOnChainVerified", pos.isOnChainVerified)
                    pos.preBuyWalletSol?.let { put("preBuyWalletSol", it) }
                    pos.postSellWalletSol?.let { put("postSellWalletSol", it) }
                    put("rentReclaimedSol", pos.rentReclaimedSol)
                }
            )
        }
        return arr.toString()
    }

    fun decodePositionsJson(raw: String): List<DayTradePosition> = runCatching {
        if (raw.isBlank()) return emptyList()
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped rather than failing the whole
                // list.
                val obj = arr.optJSONObject(i) ?: continue
                val historyArr = obj.optJSONArray("priceHistoryUsd")
                val hist = mutableListOf<Double>()
                if (historyArr != null) for (j in 0 until historyArr.length()) {
                    // Missing, non-numeric or non-positive history points are dropped.
                    val p = historyArr.optDouble(j, -1.0)
                    if (p > 0) hist.add(p)
                }
                val sigsArr = obj.optJSONArray("entrySignals")
                val sigs = mutableListOf<String>()
                if (sigsArr != null) for (j in 0 until sigsArr.length()) {
                    val s = sigsArr.optString(j); if (s.isNotBlank()) sigs.add(s)
                }
                // Prices are floored at 1e-12 so that later price ratios never divide by zero.
                val entryPrice = obj.optDouble("entryPriceUsd", 0.001).coerceAtLeast(0.000000000001)
                val currentPrice = obj.optDouble("currentPriceUsd", entryPrice).coerceAtLeast(0.000000000001)
                val modeStr = obj.optString("mode", BotExecutionMode.PUMP_PORTAL_LIVE.name)
                val routerStr = obj.optString("routerMode", DayTradeRouterMode.ULTRA_LOW_FEE.name)
                val statusStr = obj.optString("status", "OPEN")
                val investedUsd = obj.optDouble("investedUsd", 5.0)
                val realizedUsd = obj.optDouble("realizedUsd", 0.0)
                val remainingFraction = obj.optDouble("remainingFraction", 1.0).coerceIn(0.0, 1.0)
                // A closedAtMs of zero or less counts as not closed.
                val closedAtMs = if (obj.has("closedAtMs")) obj.optLong("closedAtMs").takeIf { it > 0L } else null
                val exitReason = obj.optString("exitReason", "")
                // An unknown status string is treated as SOLD_ALL_EXITED.
                val parsedStatus = runCatching { DayTradeStatus.valueOf(statusStr) }
                    .getOrDefault(DayTradeStatus.SOLD_ALL_EXITED)
                val exitLooksFlat = exitReason.contains("Sold All", ignoreCase = true) ||
                    exitReason.contains("Closed", ignoreCase = true) ||
                    exitReason.contains("Silenced", ignoreCase = true) ||
                    exitReason.contains("Force Exit", ignoreCase = true) ||
                    exitReason.contains("Force-Sold", ignoreCase = true) ||
                    exitReason.contains("Stop Shield", ignoreCase = true)
                // Fully closed statuses are kept as stored. Otherwise a close time, a fraction of
                // 0.001 or less, or a flat-looking exit reason forces a closed status. The last
                // two never apply to MOONBAG_RUNNER. The result is profit when realized >=
                // invested, for example 5.0 realized on 5.0 invested.
                val status = when {
                    parsedStatus == DayTradeStatus.SOLD_ALL_PROFIT || parsedStatus == DayTradeStatus.SOLD_ALL_EXITED -> parsedStatus
                    closedAtMs != null -> if (realizedUsd >= investedUsd) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED
                    remainingFraction <= 0.001 && parsedStatus != DayTradeStatus.MOONBAG_RUNNER ->
                        if (realizedUsd >= investedUsd) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED
                    exitLooksFlat && parsedStatus != DayTradeStatus.MOONBAG_RUNNER ->
                        if (realizedUsd >= investedUsd) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED
                    else -> parsedStatus
                }
                // A closed position always gets a close time, falling back to openedAtMs or the
                // current time.
                val positionClosedAt = when (status) {
                    DayTradeStatus.SOLD_ALL_PROFIT,
                    DayTradeStatus.SOLD_ALL_EXITED -> closedAtMs ?: obj.optLong("openedAtMs", System.currentTimeMillis())
                    else -> closedAtMs
                }
                val position = DayTradePosition(
                    id = obj.optString("id").ifBlank { "pos_$i" },
                    symbol = obj.optString("symbol", "\$TOKEN"), name = obj.optString("name", "Token"), chainId = obj.optString("chainId", "solana"),
                    dexId = obj.optString("dexId", "raydium"), tokenAddress = obj.optString("tokenAddress", ""), iconUrl = obj.optString("iconUrl").takeIf { it.isNotBlank() },
                    mode = runCatching { BotExecutionMode.valueOf(modeStr) }.getOrDefault(BotExecutionMode.PUMP_PORTAL_LIVE),
                    routerMode = runCatching { DayTradeRouterMode.valueOf(routerStr) }.getOrDefault(DayTradeRouterMode.ULTRA_LOW_FEE),
                    status = status,
                    investedUsd = investedUsd, investedSol = obj.optDouble("investedSol", 0.027),
                    realizedUsd = realizedUsd, realizedSol = obj.optDouble("realizedSol", 0.0),
                    moonbagUsd = obj.optDouble("moonbagUsd", 0.0), moonbagSol = obj.optDouble("moonbagSol", 0.0), moonbagEntryPriceUsd = obj.optDouble("moonbagEntryPriceUsd", entryPrice),
                    remainingFraction = if (positionClosedAt != null) 0.0 else remainingFraction,
                    highestScaleTierSold = obj.optInt("highestScaleTierSold", 0), feesPaidUsd = obj.optDouble("feesPaidUsd", 0.0),
                    entryPriceUsd = entryPrice, currentPriceUsd = currentPrice, peakPriceUsd = obj.optDouble("peakPriceUsd", maxOf(entryPrice, currentPrice)),
                    entryMarketCapUsd = obj.optDouble("entryMarketCapUsd", 280000.0).coerceAtLeast(1000.0),
                    entryLiquidityUsd = obj.optDouble("entryLiquidityUsd", 0.0).coerceAtLeast(0.0),
                    priceHistoryUsd = if (hist.isEmpty()) listOf(entryPrice, currentPrice) else hist,
                    confluenceScore = obj.optInt("confluenceScore", 85), entryReason = obj.optString("entryReason").ifBlank { "A+ Orderflow & Momentum Confluence Trigger" },
                    entrySignals = sigs, routeUsed = obj.optString("routeUsed", ""), tradeWarning = obj.optString("tradeWarning").takeIf { it.isNotBlank() },
                    isProfitLocked = obj.optBoolean("isProfitLocked", false), trailingFloorPct = if (obj.has("trailingFloorPct")) obj.optDouble("trailingFloorPct") else null,
                    txSignature = obj.optString("txSignature").takeIf { it.isNotBlank() },
                    exitTxSignature = obj.optString("exitTxSignature").takeIf { it.isNotBlank() },
                    executionLatencyMs = obj.optInt("executionLatencyMs", 120),
                    openedAtMs = obj.optLong("openedAtMs", System.currentTimeMillis()),
                    closedAtMs = positionClosedAt,
                    exitReason = exitReason,
                    expectedExitUsd = obj.optDouble("expectedExitUsd", 0.0), slippageUsd = obj.optDouble("slippageUsd", 0.0), slippagePct = obj.optDouble("slippagePct", 0.0),
                    isOnChainVerified = obj.optBoolean("isOnChainVerified", false),
                    preBuyWalletSol = if (obj.has("preBuyWalletSol")) obj.optDouble("preBuyWalletSol") else null,
                    postSellWalletSol = if (obj.has("postSellWalletSol")) obj.optDouble("postSellWalletSol") else null,
                    rentReclaimedSol = obj.optDouble("rentReclaimedSol", 0.0)
                )
                add(position)
            }
        }
    }.getOrDefault(emptyList())
}
