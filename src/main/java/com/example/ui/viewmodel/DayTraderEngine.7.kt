package com.example.ui.viewmodel

import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

object DayTraderEngine {

    // ─────────────────────────────────────────────────────────────────────────────
    //  DEV PROBATION + FORGIVENESS EVALUATION FRAMEWORK
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Evaluates single-strike, non-permanent, not-yet-forgiven profiles against later runs that match the dev's DNA
     * (deployer signature, dev-specific social links or symbol stem).
     * - If 3 or more matching post-ban runs are seen and 90%+ of them are positive:
     *     The dev is forgiven and put on probation, and a notice is emitted.
     * - Otherwise the post-ban trade counters are updated when they changed.
     * Returns the updated profiles and the forgiveness notices.
     */
    fun evaluateDevProbationAndForgiveness(
        profiles: List<BlacklistedDevProfile>,
        marketItems: List<MemecoinMarketItem>,
        closedPositions: List<DayTradePosition>,
        nowMs: Long
    ): Pair<List<BlacklistedDevProfile>, List<String>> {
        // An empty list is returned as is, with no notices.
        if (profiles.isEmpty()) return profiles to emptyList()
        val notices = mutableListOf<String>()
        
        // Output keeps the input order and size, and banned, second-strike or already forgiven
        // profiles pass through unchanged.
        val updated = profiles.map { p ->
            // Skip updates for already promoted/active probation/strike-2 bans
            if (p.isPermanentlyBanned || p.strikeCount >= 2 || p.isForgivenProbation) return@map p
            
            var currentTotal = p.postBanTotalTrades
            var currentPositive = p.postBanPositiveTrades
            
            // Social link keys for relational deep-audit matching
            val pSocialKeys = p.relatedPatterns.filter { it.startsWith("social:") }.map { it.removePrefix("social:") }
                .mapNotNull { DayTraderEngine.normalizeDevSpecificSocialLink(it) }.toSet()
            
            // 1. Gather runs matching dev DNA in current snapshot markets
            val matchingMarketRuns = marketItems.filter { item ->
                if (item.tokenAddress.equals(p.tokenAddress, ignoreCase = true)) return@filter false
                // A creation time of 0 is treated as unknown and the run is still considered.
                if (item.pairCreatedAtMs > 0L && item.pairCreatedAtMs < p.blacklistedAtMs) return@filter false
                
                val itemSig = DayTraderEngine.traceDevDeployerSignature(item)
                // A blank stored signature never matches, even against a blank traced one.
                val sigMatch = p.devDeployerSignature.isNotBlank() && itemSig.equals(p.devDeployerSignature, ignoreCase = true)
                
                val itemSocialKeys = item.socialLinks.mapNotNull { DayTraderEngine.normalizeDevSpecificSocialLink(it) }.toSet()
                val socialMatch = pSocialKeys.isNotEmpty() && itemSocialKeys.any { it in pSocialKeys }
                
                // Stems shorter than 4 characters never match, and a stem match also needs the
                // same chain.
                val poolMatch = p.symbolStem.length >= 4 && DayTraderEngine.extractSymbolRootStem(item.symbol).equals(p.symbolStem, ignoreCase = true) && item.chainId.equals(p.chainId, ignoreCase = true)
                
                sigMatch || socialMatch || poolMatch
            }
            
            if (matchingMarketRuns.isNotEmpty()) {
                val positiveMarketRuns = matchingMarketRuns.count { item ->
                    val isBundled = DayTraderEngine.isProximaToolsOrBundledTrap(item).first
                    !isBundled && item.sells5m >= 2 && item.liquidityUsd >= 35_000.0 && item.priceChange5m > 0.0 && item.priceChange1h >= 0.0 && item.buyPressureRatio >= 0.56
                }
                // Counters only ever rise: the snapshot count replaces the stored one only when
                // larger, and positives are capped at the total so the win rate never exceeds 1.0.
                currentTotal = maxOf(currentTotal, matchingMarketRuns.size)
                currentPositive = maxOf(currentPositive, positiveMarketRuns).coerceAtMost(currentTotal)
            }
            
            // 2. Gather runs matching dev DNA among closed positions opened after the ban
            val matchingCompounderRuns = closedPositions.filter { pos ->
                if (!pos.isClosed || pos.openedAtMs <= p.blacklistedAtMs) return@filter false
                !pos.tokenAddress.equals(p.tokenAddress, ignoreCase = true) && p.symbolStem.length >= 4 && DayTraderEngine.extractSymbolRootStem(pos.symbol).equals(p.symbolStem, ignoreCase = true)
            }
            
            if (matchingCompounderRuns.isNotEmpty()) {
                val runPositives = matchingCompounderRuns.count { pos ->
                    pos.isWin && pos.netProfitUsd > 0.0
                }
                // The total is market matches plus closed-position matches, even when no market
                // run matched, while positives take the larger of the stored value and
                // closed-position wins alone.
                currentTotal = maxOf(currentTotal, matchingMarketRuns.size + matchingCompounderRuns.size)
                currentPositive = maxOf(currentPositive, runPositives).coerceAtMost(currentTotal)
            }
            
            // With no runs the rate is 0.0, so forgiveness cannot trigger.
            val winRate = if (currentTotal > 0) currentPositive.toDouble() / currentTotal.toDouble() else 0.0
            
            // FORGIVENESS EVALUATION: Did they qualify as redeemed? (3 trades, 90%+ win-rate)
            if (currentTotal >= 3 && winRate >= 0.90) {
                val wrPct = (winRate * 100.0).roundToInt()
                // The signature is cut to 14 characters to keep the notice short.
                notices.add("Forgiven Dev ${p.devDeployerSignature.take(14)} (${p.symbol}): $wrPct% positive post-ban trades ($currentPositive/$currentTotal) — unbanned on probation (permanent ban if repeated).")
                p.copy(
                    isForgivenProbation = true,
                    postBanPositiveTrades = currentPositive,
                    postBanTotalTrades = currentTotal,
                    forgivenAtMs = nowMs
                )
            } else if (currentPositive != p.postBanPositiveTrades || currentTotal != p.postBanTotalTrades) {
                p.copy(
                    postBanPositiveTrades = currentPositive,
                    postBanTotalTrades = currentTotal
                )
            } else {
                p
            }
        }
        
        return updated to notices
    }

    fun encodeBlacklistedDevProfilesJson(profiles: List<BlacklistedDevProfile>): String {
        val arr = JSONArray()
        // Only the first 120 profiles are written, so any beyond that are lost on the next decode.
        profiles.take(120).forEach { p ->
            val patternsArr = JSONArray()
            p.relatedPatterns.forEach { patternsArr.put(it) }
            arr.put(JSONObject().apply {
                put("tokenAddress", p.tokenAddress)
                put("symbol", p.symbol)
                put("name", p.name)
                put("chainId", p.chainId)
                put("dexId", p.dexId)
                put("devDeployerSignature", p.devDeployerSignature)
                put("deploymentPattern", p.deploymentPattern)
                put("symbolStem", p.symbolStem)
                put("relatedPatterns", patternsArr)
                put("blacklistedAtMs", p.blacklistedAtMs)
                put("reason", p.reason)
                put("strikeCount", p.strikeCount)
                put("isPermanentlyBanned", p.isPermanentlyBanned)
                put("isForgivenProbation", p.isForgivenProbation)
                put("postBanPositiveTrades", p.postBanPositiveTrades)
                put("postBanTotalTrades", p.postBanTotalTrades)
                put("forgivenAtMs", p.forgivenAtMs)
            })
        }
        return arr.toString()
    }

    /**
     * Blank input yields an empty list. Address, chain and dex id are lowercased on read.
     */
    fun decodeBlacklistedDevProfilesJson(raw: String): List<BlacklistedDevProfile> {
        if (raw.isBlank()) return emptyList()
        val out = mutableListOf<BlacklistedDevProfile>()
        // A parse failure is swallowed, so profiles read before the failing entry are still
        // returned and the rest are dropped.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                val item = arr.optJSONObject(i) ?: continue
                val patterns = mutableListOf<String>()
                val pArr = item.optJSONArray("relatedPatterns")
                if (pArr != null) {
                    for (j in 0 until pArr.length()) {
                        val pVal = pArr.optString(j).trim()
                        if (pVal.isNotBlank()) patterns.add(pVal)
                    }
                }
                // A missing or non-positive strike count becomes 1.
                val strikes = item.optInt("strikeCount", 1).coerceAtLeast(1)
                // A missing ban time falls back to the decode time, and a missing permanent flag
                // is inferred from having 2 or more strikes.
                out.add(
                    BlacklistedDevProfile(
                        tokenAddress = item.optString("tokenAddress").trim().lowercase(),
                        symbol = item.optString("symbol").trim(),
                        name = item.optString("name").trim(),
                        chainId = item.optString("chainId").trim().lowercase(),
                        dexId = item.optString("dexId").trim().lowercase(),
                        devDeployerSignature = item.optString("devDeployerSignature").trim(),
                        deploymentPattern = item.optString("deploymentPattern").trim(),
                        symbolStem = item.optString("symbolStem").trim(),
                        relatedPatterns = patterns,
                        blacklistedAtMs = item.optLong("blacklistedAtMs", System.currentTimeMillis()),
                        reason = item.optString("reason", "User Manual Blacklist"),
                        strikeCount = strikes,
                        isPermanentlyBanned = item.optBoolean("isPermanentlyBanned", strikes >= 2),
                        isForgivenProbation = item.optBoolean("isForgivenProbation", false),
                        postBanPositiveTrades = item.optInt("postBanPositiveTrades", 0),
                        postBanTotalTrades = item.optInt("postBanTotalTrades", 0),
                        forgivenAtMs = item.optLong("forgivenAtMs", 0L)
                    )
                )
            }
        }
        return out
    }

}
