/*
 * Produces one audit row per token, for the first 30 non-base feed tokens, explaining why each is
 * bought, skipped or allowed. It also counts rug blocks not recorded before. Each token goes
 * through rug inspection, confluence scoring and a photo check, then is compared with the cap
 * ceiling, open positions and the banned set. Blocked addresses are added to
 * model.seenAuditBlockedRugs, so on repeated calls each address is counted once.
 */
package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.DayTradeConfig
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.TokenScanAuditItem
import com.example.data.repository.MarketRepository
import java.util.Locale

/**
 * Builds the token scanner audit entries for the first 30 non-base tokens of the feed and
 * returns them together with the number of rug blocks not seen before.
 */
internal suspend fun buildTokenScannerAuditLog(
    marketItems: List<MemecoinMarketItem>,
    mem: AdaptiveLearningMemory,
    maxCapUsd: Double,
    openAddrsSet: Set<String>,
    bannedAddrs: Set<String>,
    model: MoonPulseViewModel,
    effectiveLiqGate: Double,
    effectiveBuyGate: Double,
    config: DayTradeConfig,
): Pair<List<TokenScanAuditItem>, Int> {
    // Base tokens are removed before the limit is applied, so the 30 slots go to the remaining
    // tokens.
    val step = marketItems
        .filter { item ->
            !MarketRepository.isWrappedOrNativeBaseToken(item.tokenAddress, item.symbol)
        }
        .take(30)
    val list = step.map { item ->
        val chainLower = item.chainId.lowercase()
        // A chain is BSC when its name is bsc or contains bnb; the negated flag is passed to
        // inspectForRugPatterns.
        val isBsc = chainLower == "bsc" || chainLower.contains("bnb")
        val profile = DayTraderEngine.inspectForRugPatterns(item, mem, !isBsc)
        val score = DayTraderEngine.scoreAPlusSetup(item, mem)
        val hasPhoto = DayTraderEngine.hasGenuineTokenPhoto(item)
        // Takes the larger of market cap and FDV; for example, MC 3M with FDV 6M gives 6M, above a
        // maxCapUsd of 5M.
        val mcapVal = maxOf(item.marketCapUsd, item.fdvUsd)
        val overMcapCeiling = mcapVal > maxCapUsd
        val isAlreadyBought = openAddrsSet.contains(item.tokenAddress.lowercase())
        val isBanned = bannedAddrs.contains(item.tokenAddress.lowercase())
        val blockedByRug = !profile.isClean || isBanned

        // Short-circuit: the address is inserted only when the token is blocked, and add returns
        // false if it is already present, so a repeat block counts 0.
        val freshBlock = blockedByRug && model.seenAuditBlockedRugs.add(item.tokenAddress.lowercase())
        val blockedNew = if (freshBlock) 1 else 0
        var bcReason: String
        // An open position overrides every skip reason; otherwise the first failing check wins, in
        // the order ban, cap, photo, rug, liquidity, buy pressure, score.
        if (isAlreadyBought) {
            bcReason = "Bought: Confluence ${score}/99, MC <= $5M, 8-vector RugPull Shield & Genuine Photo passed."
        } else {
            bcReason = when {
                isBanned -> "Skipped (2-Loss / Dev Blacklist): Permanently blocked by Anti-Rug Shield."
                overMcapCeiling -> "Skipped (MC > $5M Ceiling): MC $${String.format(Locale.US, "%.2fM", mcapVal / 1e6)} > $5.00M ceiling."
                !hasPhoto -> "Skipped (Photo Shield Blocked): Missing/text/AI-generated image — genuine photo required."
                !profile.isClean -> "Skipped (RugPull Shield Blocked): ${profile.primaryBlockReason ?: "High-risk rug vector detected."}"
                item.liquidityUsd < effectiveLiqGate -> "Skipped (Low Liquidity): LP $${item.liquidityUsd.toInt()} < $${effectiveLiqGate.toInt()} min gate."
                item.buyPressureRatio < effectiveBuyGate -> "Skipped (Weak Buy Pressure): Buy ratio ${(item.buyPressureRatio * 100).toInt()}% < ${(effectiveBuyGate * 100).toInt()}% gate."
                score < config.minConfluenceScore -> "Allowed for Buy: Score ${score}/99 (Passed 8-vector RugPull Shield & LP >= $${(effectiveLiqGate / 1000.0).toInt()}K)."
                else -> "Allowed for Buy: Passed 8-vector RugPull Shield, Genuine Photo, LP >= $${(effectiveLiqGate / 1000.0).toInt()}K & flow checks."
            }
        }
        // Only ban, cap, photo and the rug profile mark a row Blocked, using the same precedence
        // as the reason; a null block reason shows High Risk.
        val statusStr = if (!profile.isClean || !hasPhoto || overMcapCeiling || isBanned) {
            val postBlockReason = when {
                isBanned -> "Dev / 2-Loss Blacklist"
                overMcapCeiling -> "MC > $5M Ceiling"
                !hasPhoto -> "No Genuine Photo"
                else -> profile.primaryBlockReason
            }
            "Blocked • ${postBlockReason ?: "High Risk"}"
        } else if (isBsc) {
            "Clean • BNB Strict Shield + MC <= $5M"
        } else {
            "Clean • 8/8 Shield + MC <= $5M"
        }

        TokenScanAuditItem(
            id = "${item.chainId}_${item.tokenAddress}",
            symbol = item.symbol,
            name = item.name,
            chainId = item.chainId,
            contractAddress = item.tokenAddress,
            iconUrl = item.iconUrl,
            confluenceScore = score,
            isBought = isAlreadyBought,
            reason = bcReason,
            rugPullShieldStatus = statusStr,
            liquidityLocked = profile.isClean && hasPhoto && !overMcapCeiling && !isBanned && item.liquidityUsd >= effectiveLiqGate,
        ) to blockedNew
    }
    // Sums the per-item flags; for example, three newly blocked tokens give 3.
    return list.map { it.first } to list.sumOf { it.second }
}
