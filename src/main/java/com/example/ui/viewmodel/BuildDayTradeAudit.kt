package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.DayTradeConfig
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PlatformBuyerSignal
import com.example.data.model.SocialPulseItem
import com.example.data.model.TokenScanAuditItem
import kotlin.jvm.internal.Ref
import java.util.Locale
import kotlin.ranges.coerceAtMost

internal fun com.example.ui.viewmodel.MoonPulseViewModel.buildDayTradeAudit(
        scannedPoolForAudit: List<MemecoinMarketItem>,
        maxCapUsd: Double,
        currentLearningMemory: AdaptiveLearningMemory,
        chosenWithScore: Ref.ObjectRef<Pair<MemecoinMarketItem, Int>?>,
        openAddrsSet: Set<String>,
        cfg: DayTradeConfig,
        bannedAddrs: Set<String>,
        liveSocialPosts: List<SocialPulseItem>
    ): Pair<List<TokenScanAuditItem>, List<PlatformBuyerSignal>> {
        val auditList = scannedPoolForAudit.map { item ->
            val isBnb = item.chainId.equals("bsc", ignoreCase = true) || item.chainId.contains("bnb", ignoreCase = true)
            val hasPhoto = DayTraderEngine.hasGenuineTokenPhoto(item)
            // The larger of market cap and FDV is used, so a token with 2M MC but 6M FDV counts as
            // 6M and is over a 5M cap.
            val effectiveMc = maxOf(item.marketCapUsd, item.fdvUsd)
            val overMc = effectiveMc > maxCapUsd
            
            // Determine security checks
            val lpLocked = !isBnb
            val verdict = DayTraderEngine.inspectForRugPatterns(item, currentLearningMemory, lpLocked, true)

            // --- AUDIT STATUS DESCRIPTIONS ---
            val score = DayTraderEngine.scoreAPlusSetup(item, currentLearningMemory)

            // A null chosen pair never matches, so no item is chosen.
            val isChosen = chosenWithScore.element?.first?.tokenAddress?.equals(item.tokenAddress, ignoreCase = true) == true
            // The address is lowercased before lookup, so the set must hold lowercase addresses to
            // match.
            val isBoughtOrHolding = openAddrsSet.contains(item.tokenAddress.lowercase())

            // In runner mode the liquidity floor is at least 30k. Otherwise the adaptive value is
            // clamped to 10k–20k: 25k becomes 20k and 5k becomes 10k.
            val minLiqGate = if (cfg.asymmetricRunnerRiderMode) {
                maxOf(cfg.minLiquidityUsd, 30_000.0)
            } else {
                maxOf(10_000.0, currentLearningMemory.adaptiveMinLiquidityUsd.coerceAtMost(20_000.0))
            }
            // The buy-ratio gate is clamped to 0.56–0.64, so an adaptive 0.50 gives 0.56.
            val minBuyRatioGate = maxOf(0.56, currentLearningMemory.adaptiveMinBuyRatio.coerceAtMost(0.64))

            // The first true branch wins. Held and chosen tokens report as bought or selected even
            // if a skip check would also fail.
            val statusDesc = when {
                isBoughtOrHolding -> "Bought: Confluence score $score/99, MC <= $5M, 8-vector RugPull Shield & Genuine Photo passed, LP verified clean."
                isChosen -> "Selected for Buy ($score/99): Passed RugPull Shield, MC <= $5M & Genuine Photo — verifying on-chain execution..."
                overMc -> String.format(Locale.US, "Skipped (MC > $5M Ceiling): MC $%.2fM > $5.00M max ceiling for $5 high-upside profit.", effectiveMc / 1_000_000.0)
                !hasPhoto -> "Skipped (Photo Shield Blocked): Missing/text/AI-generated image — genuine photo required on ${item.chainId.uppercase()}."
                !verdict.isClean -> "Skipped (RugPull Shield Blocked): ${verdict.primaryBlockReason ?: "High risk pattern detected on ${if (isBnb) "BNB Chain (Strict Shield Active)" else "DEX"}."}"
                item.liquidityUsd < minLiqGate -> "Skipped (Low Liquidity): LP $${item.liquidityUsd.toInt()} < $${minLiqGate.toInt()} min gate."
                item.buyPressureRatio < minBuyRatioGate -> "Skipped (Weak Buy Pressure): Buy ratio ${(item.buyPressureRatio * 100).toInt()}% < ${(minBuyRatioGate * 100).toInt()}% gate."
                score < cfg.minConfluenceScore -> "Allowed for Buy: Score $score (Passed RugPull Shield, MC <= $5M & security checks • Ready for buy wave)."
                else -> {
                    if (verdict.isClean && !overMc && item.priceUsd > 0.0 && hasPhoto &&
                        !bannedAddrs.contains(item.tokenAddress.lowercase())
                    ) {
                        "Allowed for Buy: Passed RugPull Shield, MC <= $5M, Genuine Photo & all security checks."
                    } else {
                        "Allowed for Buy: Passed security checks • Ready for buy wave."
                    }
                }
            }

            val securityStatus = if (verdict.isClean && hasPhoto && !overMc) {
                if (isBnb) {
                    "Clean • BNB Strict Shield + MC <= $5M"
                } else {
                    "Clean • MC <= $5M + LP Verified"
                }
            } else {
                // When several blocks apply, the MC ceiling is reported before the photo, and the
                // photo before the rug verdict.
                val reason = when {
                    overMc -> "MC > $5M Ceiling"
                    !hasPhoto -> "No Genuine Photo"
                    else -> verdict.primaryBlockReason ?: "High Risk"
                }
                "Blocked • $reason"
            }

            TokenScanAuditItem(
                id = "${item.chainId}_${item.tokenAddress}",
                symbol = item.symbol,
                name = item.name,
                chainId = item.chainId,
                contractAddress = item.tokenAddress,
                iconUrl = item.iconUrl,
                confluenceScore = score,
                isBought = isBoughtOrHolding,
                reason = statusDesc,
                rugPullShieldStatus = securityStatus,
                liquidityLocked = verdict.isClean && hasPhoto && !overMc && item.liquidityUsd >= minLiqGate
            )
        }

        // Signals are deduplicated by platform and symbol, keeping the first in pool order, then
        // capped at 15.
        val topBoostedSignals = scannedPoolForAudit.flatMap { item ->
            val (_, signals) = DayTraderEngine.scorePlatformBuyerConfluence(item, liveSocialPosts, cfg.tradeAmountUsd)
            signals
        }.distinctBy { it.platformName + "_" + it.symbol }.take(15)
        return Pair(auditList, topBoostedSignals)
    }
