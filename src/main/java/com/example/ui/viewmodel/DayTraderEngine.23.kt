package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import org.json.JSONArray
import org.json.JSONObject

object DayTraderEngine {
    // ------------------------------------------
    // ADAPTIVE LEARNING + UNLEARNING (ANTI-RUG EVOLUTION)
    // ------------------------------------------

    /**
     * Continuously re-evaluates learned blacklist patterns against current market snapshots.
     * Unlearns (forgets) obsolete loss archetypes when live data proves confluence has recovered,
     * preventing stale memory from blocking genuine breakout setups.
     */
    fun evolveAndUnlearnWithMarket(
        memory: AdaptiveLearningMemory,
        positions: List<DayTradePosition>,
        marketItems: List<MemecoinMarketItem>
    ): AdaptiveLearningMemory {
        // With no market snapshot there is no evidence of recovery, so nothing is relaxed, and the
        // liquidity floor stays put even after a strong win streak.
        if (marketItems.isEmpty()) return memory

        var updatedChainMemory = memory.chainAlphaBonus.toMutableMap()
        var updatedDexMemory = memory.dexAlphaBonus.toMutableMap()
        var updatedBlacklist = memory.blacklistedLossFingerprints
        var unlearnedThisTick = 0

        // Unlearn chain/DEX penalties when live flows recover
        updatedChainMemory.keys.toList().forEach { key ->
            val current = updatedChainMemory[key] ?: 0
            val recovered = marketItems.any { item ->
                item.chainId.equals(key, ignoreCase = true) &&
                    item.buyPressureRatio >= 0.65 &&
                    item.liquidityUsd >= 30000.0 &&
                    item.priceChange5m in 2.0..40.0
            }
            if (current < 0 && recovered) {
                // A penalty moves one step toward zero per call and never turns positive; -3
                // becomes -2, and positive bonuses are left alone.
                updatedChainMemory[key] = (current + 1).coerceAtMost(0)
            }
        }

        updatedDexMemory.keys.toList().forEach { key ->
            val current = updatedDexMemory[key] ?: 0
            // DEX keys are matched against the lowercased first 16 characters of dexId, while
            // chain keys use a case-insensitive compare, so stored DEX keys only recover in that
            // form.
            val recovered = marketItems.any { item ->
                item.dexId.lowercase().take(16) == key &&
                    item.buyPressureRatio >= 0.66 &&
                    item.liquidityUsd >= 25000.0 &&
                    item.priceChange5m >= 3.0
            }
            if (current < 0 && recovered) {
                updatedDexMemory[key] = (current + 1).coerceAtMost(0)
            }
        }

        // Unlearn blacklist entries that no longer match dangerous flow profiles
        val stalePatterns = updatedBlacklist.filter { fp ->
            fp.contains("|") && !fp.startsWith("0x")
        }
        // buys5m must be at least twice sells5m and never below 16; with 5 sells it needs 16 buys,
        // and with 12 sells it needs 24.
        val unlearnedFingerprints = stalePatterns.filter { fp ->
            marketItems.any { item ->
                item.let { DayTraderEngine.buildSetupFingerprint(it) } == fp &&
                    item.buyPressureRatio >= 0.72 &&
                    item.buys5m >= (item.sells5m * 2).coerceAtLeast(16) &&
                    item.liquidityUsd >= 35000.0 &&
                    item.priceChange5m in 4.0..38.0
            }
        }

        var newLesson = memory.lastUnlearnedLesson
        if (unlearnedFingerprints.isNotEmpty()) {
            val toRemove = unlearnedFingerprints.toSet()
            // Removal here is counted through unlearnedThisTick, which is how the change check
            // below sees a shrunken blacklist.
            updatedBlacklist = updatedBlacklist - toRemove
            unlearnedThisTick += unlearnedFingerprints.size
            // Only the first unlearned fingerprint is named in the lesson, even when several were
            // removed.
            newLesson = "Unlearned ${unlearnedFingerprints.size} stale pattern(s) (${unlearnedFingerprints.first()}) " +
                "on deep-LP breakout recovery."
        } else if (stalePatterns.size > 20) {
            // Safety valve: age out the oldest archetypes beyond the newest 20
            val toForget = stalePatterns.take(stalePatterns.size - 20).toSet()
            // Entries are dropped in the set's iteration order, keeping its last 20. With 25 stale
            // entries, 5 go. This runs only when no fingerprint was unlearned this call. Entries
            // that start with "0x" or lack "|" are never dropped here.
            updatedBlacklist = updatedBlacklist - toForget
            unlearnedThisTick += toForget.size
            newLesson = "Rotated out ${toForget.size} aging archetype memory entry(s) for fresh market regime."
        }

        // Slowly relax the liquidity floor after a strong recent win rate
        val recentWins = positions.filter { it.isClosed || it.isMoonbagActive }.take(8)
        // Fewer than four samples count as a zero win rate, so the floor cannot relax on thin
        // history. Six wins out of eight gives 0.75, which qualifies.
        val winRate = if (recentWins.size >= 4) recentWins.count { it.isWin }.toDouble() / recentWins.size else 0.0
        // The floor drops by 1000 per call, and only while it is above 14000. For example, 14500
        // becomes 13500 and then stops.
        val newMinLiq = if (winRate >= 0.75 && memory.adaptiveMinLiquidityUsd > 14000.0) {
            (memory.adaptiveMinLiquidityUsd - 1000.0).coerceAtLeast(12000.0)
        } else memory.adaptiveMinLiquidityUsd

        // When nothing changed, the same instance is returned and lastUpdatedMs keeps its old
        // value.
        val changed = unlearnedThisTick > 0 ||
            updatedChainMemory != memory.chainAlphaBonus ||
            updatedDexMemory != memory.dexAlphaBonus ||
            newMinLiq != memory.adaptiveMinLiquidityUsd

        return if (!changed) memory else memory.copy(
            chainAlphaBonus = updatedChainMemory,
            dexAlphaBonus = updatedDexMemory,
            blacklistedLossFingerprints = updatedBlacklist,
            adaptiveMinLiquidityUsd = newMinLiq,
            lastUnlearnedLesson = newLesson,
            unlearnedCount = memory.unlearnedCount + unlearnedThisTick,
            lastUpdatedMs = System.currentTimeMillis()
        )
    }

    fun recordRugBlocked(
        memory: AdaptiveLearningMemory,
        symbol: String,
        reason: String
    ): AdaptiveLearningMemory {
        // Each block replaces lastLearnedLesson; only the counter keeps history.
        return memory.copy(
            rugsBlockedCount = memory.rugsBlockedCount + 1,
            lastLearnedLesson = "Shield blocked $symbol before entry: $reason",
            lastUpdatedMs = System.currentTimeMillis()
        )
    }

    /**
     * Keys written here must match those read in decodeLearningMemoryJson, or the field falls back
     * to its default on reload.
     */
    fun encodeLearningMemoryJson(memory: AdaptiveLearningMemory): String {
        val obj = JSONObject()
        obj.put("evolutionGeneration", memory.evolutionGeneration)
        obj.put("totalLessonsLearned", memory.totalLessonsLearned)
        obj.put("rugsBlockedCount", memory.rugsBlockedCount)
        obj.put("adaptiveMinLiquidityUsd", memory.adaptiveMinLiquidityUsd)
        obj.put("adaptiveMinBuyRatio", memory.adaptiveMinBuyRatio)
        obj.put("adaptiveConfluenceBoost", memory.adaptiveConfluenceBoost)
        obj.put("adaptiveStrictStopPct", memory.adaptiveStrictStopPct)

        val chainObj = JSONObject()
        memory.chainAlphaBonus.forEach { (k, v) -> chainObj.put(k, v) }
        obj.put("chainAlphaBonus", chainObj)

        val dexObj = JSONObject()
        memory.dexAlphaBonus.forEach { (k, v) -> dexObj.put(k, v) }
        obj.put("dexAlphaBonus", dexObj)

        val bl = JSONArray()
        memory.blacklistedLossFingerprints.forEach { bl.put(it) }
        obj.put("blacklistedLossFingerprints", bl)

        val wl = JSONArray()
        memory.winningSetupFingerprints.forEach { wl.put(it) }
        obj.put("winningSetupFingerprints", wl)

        val streakObj = JSONObject()
        memory.fingerprintWinStreaks.forEach { (k, v) -> streakObj.put(k, v) }
        obj.put("fingerprintWinStreaks", streakObj)

        // Decode reads this field back with optString, so the two dev-profile helpers must agree
        // on its format.
        obj.put("blacklistedDevProfiles", encodeBlacklistedDevProfilesJson(memory.blacklistedDevProfiles))
        obj.put("lastLearnedLesson", memory.lastLearnedLesson)
        obj.put("lastUnlearnedLesson", memory.lastUnlearnedLesson)
        obj.put("unlearnedCount", memory.unlearnedCount)
        obj.put("autoSyncAllBots", memory.autoSyncAllBots)
        obj.put("lastAiDirective", memory.lastAiDirective)
        obj.put("aiStrategyNote", memory.aiStrategyNote)
        val unbannedObj = JSONObject()
        memory.unbannedAfterMsByAddress.forEach { (k, v) -> unbannedObj.put(k, v) }
        obj.put("unbannedAfterMsByAddress", unbannedObj)
        obj.put("lastUpdatedMs", memory.lastUpdatedMs)
        return obj.toString()
    }

    fun decodeLearningMemoryJson(raw: String): AdaptiveLearningMemory {
        // Blank input yields a fresh default memory rather than a parse error.
        if (raw.isBlank()) return AdaptiveLearningMemory()
        return try {
            val obj = JSONObject(raw)
            fun mapObj(key: String): Map<String, Int> {
                val m = mutableMapOf<String, Int>()
                val o = obj.optJSONObject(key) ?: return m
                // Bonuses are clamped to -15..15, and non-numeric values read as 0.
                o.keys().forEach { k -> m[k] = o.optInt(k, 0).coerceIn(-15, 15) }
                return m
            }

            fun setArr(key: String): Set<String> {
                val s = mutableSetOf<String>()
                val arr = obj.optJSONArray(key) ?: return s
                for (i in 0 until arr.length()) {
                    val fp = arr.optString(i).trim()
                    // Entries are trimmed, blank ones are dropped, and duplicates collapse in the
                    // set.
                    if (fp.isNotBlank()) s.add(fp)
                }
                return s
            }

            fun streakMap(key: String): Map<String, Int> {
                val m = mutableMapOf<String, Int>()
                val o = obj.optJSONObject(key) ?: return m
                o.keys().forEach { k -> m[k] = o.optInt(k, 0).coerceAtLeast(0) }
                return m
            }

            fun longMap(key: String): Map<String, Long> {
                val m = mutableMapOf<String, Long>()
                val o = obj.optJSONObject(key) ?: return m
                o.keys().forEach { k ->
                    val normalized = k.trim().lowercase()
                    val v = o.optLong(normalized, 0L)
                    // Only non-blank keys with a positive timestamp survive.
                    if (normalized.isNotBlank() && v > 0L) m[normalized] = v
                }
                return m
            }

            // Every numeric field is clamped to its allowed range; a stored liquidity floor of
            // 5000 loads as 10000.
            AdaptiveLearningMemory(
                evolutionGeneration = obj.optInt("evolutionGeneration", 1).coerceAtLeast(1),
                totalLessonsLearned = obj.optInt("totalLessonsLearned", 0).coerceAtLeast(0),
                rugsBlockedCount = obj.optInt("rugsBlockedCount", 0).coerceAtLeast(0),
                adaptiveMinLiquidityUsd = obj.optDouble("adaptiveMinLiquidityUsd", 12_000.0).coerceIn(10_000.0, 50_000.0),
                adaptiveMinBuyRatio = obj.optDouble("adaptiveMinBuyRatio", 0.56).coerceIn(0.52, 0.75),
                adaptiveConfluenceBoost = obj.optInt("adaptiveConfluenceBoost", 0).coerceIn(0, 15),
                adaptiveStrictStopPct = obj.optDouble("adaptiveStrictStopPct", -3.8).coerceIn(-4.2, -2.0),
                chainAlphaBonus = mapObj("chainAlphaBonus"),
                dexAlphaBonus = mapObj("dexAlphaBonus"),
                blacklistedLossFingerprints = setArr("blacklistedLossFingerprints"),
                winningSetupFingerprints = setArr("winningSetupFingerprints"),
                blacklistedDevProfiles = decodeBlacklistedDevProfilesJson(obj.optString("blacklistedDevProfiles")),
                lastLearnedLesson = obj.optString(
                    "lastLearnedLesson",
                    "Forensic Anti-Rug Shield armed: blocking wash-trades, bundled dumps, thin LP traps & honeypots."
                ),
                lastUnlearnedLesson = obj.optString("lastUnlearnedLesson", ""),
                unlearnedCount = obj.optInt("unlearnedCount", 0).coerceAtLeast(0),
                fingerprintWinStreaks = streakMap("fingerprintWinStreaks"),
                autoSyncAllBots = obj.optBoolean("autoSyncAllBots", true),
                lastAiDirective = obj.optString(
                    "lastAiDirective",
                    "Ingesting smart money buyer flows from Fomo, Phantom, Axiom, GMGN & Pump for high-conviction trades."
                ),
                aiStrategyNote = obj.optString(
                    "aiStrategyNote",
                    "Multi-chain SOL/BNB/BASE neural quant active — prioritizing organic accumulation & deep LP."
                ),
                unbannedAfterMsByAddress = longMap("unbannedAfterMsByAddress"),
                lastUpdatedMs = obj.optLong("lastUpdatedMs", System.currentTimeMillis())
            )
        } catch (e: Throwable) {
            // Any parse failure discards the entire stored memory and starts from defaults.
            AdaptiveLearningMemory()
        }
    }

}
