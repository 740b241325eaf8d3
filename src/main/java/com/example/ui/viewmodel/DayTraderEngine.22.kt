package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object DayTraderEngine {

    /**
     * Returns an updated copy of the memory and never changes the one passed in. Every call, win
     * or loss, bumps the generation and lesson counters by one.
     */
    fun learnFromClosedTrade(
        memory: AdaptiveLearningMemory,
        closedPosition: DayTradePosition,
        marketItem: MemecoinMarketItem? = null
    ): AdaptiveLearningMemory {
        // With a market item the fingerprint comes from the live setup, otherwise from the
        // position. The same trade can therefore map to different keys depending on the caller.
        val fingerprint = marketItem?.let { buildSetupFingerprint(it) } ?: buildPositionFingerprint(closedPosition)
        val chainKey = closedPosition.chainId.lowercase()
        // Keys are lowercased so differently cased IDs share one bonus entry. Dex keys are cut to
        // 16 characters, and a blank one falls back to "dex".
        val dexKey = closedPosition.dexId.lowercase().take(16).ifBlank { "dex" }
        val pnlUsd = closedPosition.pnlUsd
        val pnlPct = closedPosition.pnlPercent

        val nextLessons = memory.totalLessonsLearned + 1
        val nextGen = memory.evolutionGeneration + 1

        val isWin = closedPosition.isWin()

        return if (!isWin) {
            // BAD TOKEN HISTORY TRACING & DEV BLACKLIST AUTO UPDATE
            val isRugRiskHit = closedPosition.pnlPercent <= -3.5 || 
                               closedPosition.exitReason.contains("Rug", ignoreCase = true) ||
                               closedPosition.exitReason.contains("Honeypot", ignoreCase = true) ||
                               closedPosition.exitReason.contains("Trapped", ignoreCase = true) ||
                               closedPosition.exitReason.contains("LP Drain", ignoreCase = true) ||
                               closedPosition.exitReason.contains("LP Collapse", ignoreCase = true)

            // A dev profile is only created when the market item is present and the loss is
            // rug-like, meaning PnL is at or below -3.5% or the exit reason names a rug or LP
            // pattern.
            val newProfileToBlacklist = if (marketItem != null && isRugRiskHit) {
                createBlacklistedDevProfile(
                    token = marketItem,
                    reason = "Auto Bad-Token History (${String.format(Locale.US, "%.1f%%", closedPosition.pnlPercent)}): ${closedPosition.exitReason.ifBlank { "Loss Pattern" }}"
                )
            } else {
                null
            }

            // Replaces any profile for the same token address, ignoring case, then appends the new
            // one last and keeps the newest 100.
            val updatedDevProfiles = if (newProfileToBlacklist != null) {
                (memory.blacklistedDevProfiles.filter { !it.tokenAddress.equals(newProfileToBlacklist.tokenAddress, ignoreCase = true) } + newProfileToBlacklist).takeLast(100)
            } else {
                memory.blacklistedDevProfiles
            }

            // These keys go into the loss blacklist, which keeps only its last 60 entries in
            // iteration order.
            val fingerprintsToTrace = mutableListOf(fingerprint)
            if (newProfileToBlacklist != null) {
                fingerprintsToTrace.add(newProfileToBlacklist.tokenAddress)
                fingerprintsToTrace.add(newProfileToBlacklist.devDeployerSignature)
            }

            // LOSS: Strengthen anti-pattern filters
            val updatedBlacklist = (memory.blacklistedLossFingerprints + fingerprintsToTrace).toList().takeLast(60).toSet()
            // A losing fingerprint can never stay in both the winning and blacklisted sets.
            val updatedWinning = memory.winningSetupFingerprints - fingerprint
            
            val updatedStreaks = memory.fingerprintWinStreaks.toMutableMap()
            // A loss resets this fingerprint's win streak, so unlearning by streak needs fresh
            // consecutive wins.
            updatedStreaks[fingerprint] = 0

            // Severity 1–25 drives the liquidity bump. For example, -8% gives 8 * 150 + 1200 =
            // +2400, taking 12000 to 14400. Even a tiny loss adds 1350, and the result is held to
            // 12000–26000.
            val lossSeverity = abs(pnlPct).coerceIn(1.0, 25.0)
            val newMinLiq = (memory.adaptiveMinLiquidityUsd + (lossSeverity * 150.0 + 1200.0)).coerceIn(12000.0, 26000.0)
            val newMinBuyRatio = (memory.adaptiveMinBuyRatio + 0.010).coerceIn(0.55, 0.65)
            val newConfluenceBoost = (memory.adaptiveConfluenceBoost + 2).coerceIn(0, 8)
            // Moving the stop toward -2.2 tightens it. For example, -3.0 becomes -2.85.
            val newStrictStop = (memory.adaptiveStrictStopPct + 0.15).coerceIn(-4.2, -2.2)

            val updatedChainMap = memory.chainAlphaBonus.toMutableMap()
            updatedChainMap[chainKey] = ((updatedChainMap[chainKey] ?: 0) - 3).coerceIn(-12, 12)
            val updatedDexMap = memory.dexAlphaBonus.toMutableMap()
            updatedDexMap[dexKey] = ((updatedDexMap[dexKey] ?: 0) - 4).coerceIn(-15, 15)

            val lesson = "Learned from ${closedPosition.symbol} (${String.format(Locale.US, "%+.2f%%", pnlPct)} / ${String.format(Locale.US, "%+.2f$", pnlUsd)}): Blacklisted [$fingerprint]${if (newProfileToBlacklist != null) " • Traced Dev (${newProfileToBlacklist.devDeployerSignature}) & deploy pattern [${newProfileToBlacklist.deploymentPattern.take(45)}]" else ""}, raised min LP to $${(newMinLiq / 1000.0).roundToInt()}K, buy-flow floor ${(newMinBuyRatio * 100).roundToInt()}%, stop tightened to ${String.format(Locale.US, "%.1f%%", newStrictStop)}."

            // Unlearned count and message are left as they were on a loss.
            memory.copy(
                evolutionGeneration = nextGen,
                totalLessonsLearned = nextLessons,
                adaptiveMinLiquidityUsd = newMinLiq,
                adaptiveMinBuyRatio = newMinBuyRatio,
                adaptiveConfluenceBoost = newConfluenceBoost,
                adaptiveStrictStopPct = newStrictStop,
                chainAlphaBonus = updatedChainMap,
                dexAlphaBonus = updatedDexMap,
                blacklistedLossFingerprints = updatedBlacklist,
                winningSetupFingerprints = updatedWinning,
                blacklistedDevProfiles = updatedDevProfiles,
                lastLearningMessage = lesson,
                fingerprintWinStreaks = updatedStreaks,
                lastUpdateTimestamp = System.currentTimeMillis()
            )
        } else {
            // WIN: Reinforce best setups and bolster alpha
            val streakCount = (memory.fingerprintWinStreaks.getOrDefault(fingerprint, 0)) + 1
            val updatedStreaks = memory.fingerprintWinStreaks.toMutableMap()
            updatedStreaks[fingerprint] = streakCount

            val updatedWinning = (memory.winningSetupFingerprints + fingerprint).toList().takeLast(60).toSet()
            
            // AUTO-SELF UNLEARNING DYNAMICS: If this fingerprint was previously blacklisted, remove it after a strong win or a repeated win
            val wasBlacklisted = memory.blacklistedLossFingerprints.contains(fingerprint)
            // Unlearning needs the fingerprint to be blacklisted plus either a win of at least
            // 1.5% or a second straight win.
            val shouldUnlearnFp = wasBlacklisted && (pnlPct >= 1.5 || streakCount >= 2)
            
            val updatedBlacklist = if (shouldUnlearnFp) {
                memory.blacklistedLossFingerprints - fingerprint
            } else {
                memory.blacklistedLossFingerprints
            }
            
            val updatedUnlearnedCount = if (shouldUnlearnFp) memory.unlearnedCount + 1 else memory.unlearnedCount

            val updatedChainMap = memory.chainAlphaBonus.toMutableMap()
            updatedChainMap[chainKey] = ((updatedChainMap[chainKey] ?: 0) + 2).coerceIn(-12, 12)
            val updatedDexMap = memory.dexAlphaBonus.toMutableMap()
            updatedDexMap[dexKey] = ((updatedDexMap[dexKey] ?: 0) + 3).coerceIn(-15, 15)

            // Win relaxes strict thresholds dynamically if excessive (unlearning excessive cautious anti-spike filter stagnation)
            val unlearnedMinLiq = memory.adaptiveMinLiquidityUsd
            val unlearnedMinBuyRatio = memory.adaptiveMinBuyRatio
            val unlearnedConfluence = memory.adaptiveConfluenceBoost
            val unlearnedStop = memory.adaptiveStrictStopPct
            var latestUnlearnedMsg = memory.lastUnlearnedLesson

            // High streak wins or large PnL percent can slightly widen constraints to loosen restrictive constraints
            val relaxedBoost = (unlearnedConfluence - 1).coerceIn(0, 8)
            // The confluence boost above already drops by one on every win. The liquidity floor
            // eases by 800 only after repeated or ≥5% wins, never below 12000; for example, 14400
            // becomes 13600.
            val relaxedMinLiq = if ((streakCount >= 2 || pnlPct >= 5.0) && unlearnedMinLiq > 12000.0) {
                (unlearnedMinLiq - 800.0).coerceAtLeast(12000.0)
            } else {
                unlearnedMinLiq
            }
            val relaxedMinBuyRatio = if ((streakCount >= 2 || pnlPct >= 5.0) && unlearnedMinBuyRatio > 0.56) {
                (unlearnedMinBuyRatio - 0.005).coerceAtLeast(0.56)
            } else {
                unlearnedMinBuyRatio
            }
            // The stop widens by 0.1 only from the third straight win, and only while above -3.5.
            // For example, -2.5 becomes -2.6.
            val relaxedStop = if (streakCount >= 3 && unlearnedStop > -3.5) {
                (unlearnedStop - 0.1).coerceAtLeast(-3.6)
            } else {
                unlearnedStop
            }

            // The unlearn message wins over the liquidity message. If neither applies, the
            // previous message is kept.
            if (shouldUnlearnFp) {
                latestUnlearnedMsg = "Unlearned stale loss block [$fingerprint] after ${closedPosition.symbol} win (+${String.format(Locale.US, "%.1f%%", pnlPct)})"
            } else if (relaxedMinLiq < unlearnedMinLiq) {
                latestUnlearnedMsg = "Unlearned excess filter drag -> min LP $${(relaxedMinLiq / 1000.0).roundToInt()}K"
            }

            val lesson = buildString {
                append("Reinforced ${closedPosition.symbol} WIN (${String.format(Locale.US, "+%.2f%%", pnlPct)} / +${String.format(Locale.US, "$%.2f", pnlUsd)})")
                if (shouldUnlearnFp) {
                    append(" • Unlearned stale [$fingerprint] block!")
                } else {
                    append(": Boosted [$fingerprint] & ${chainKey.uppercase()}/${dexKey.uppercase()} weight.")
                }
            }

            memory.copy(
                evolutionGeneration = nextGen,
                totalLessonsLearned = nextLessons,
                adaptiveMinLiquidityUsd = relaxedMinLiq,
                adaptiveMinBuyRatio = relaxedMinBuyRatio,
                adaptiveConfluenceBoost = relaxedBoost,
                adaptiveStrictStopPct = relaxedStop,
                chainAlphaBonus = updatedChainMap,
                dexAlphaBonus = updatedDexMap,
                winningSetupFingerprints = updatedWinning,
                blacklistedLossFingerprints = updatedBlacklist,
                lastLearningMessage = lesson,
                fingerprintWinStreaks = updatedStreaks,
                unlearnedCount = updatedUnlearnedCount,
                lastUnlearnedLesson = latestUnlearnedMsg,
                lastUpdateTimestamp = System.currentTimeMillis()
            )
        }
    }
}
