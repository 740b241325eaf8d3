package com.example.ui.viewmodel

import com.example.data.model.PerpAlphaOpportunity
import com.example.data.model.PerpAssetSector
import com.example.data.model.PerpMarketCategory
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class SolPerpsEngine {

    /**
     * The limit argument alone decides how many entries each list holds. Markets at exactly
     * 350,000 USD open interest are kept.
     */
    fun rankTop5LongsAndShorts(opportunities: List<PerpAlphaOpportunity>, limit: Int): Pair<List<PerpAlphaOpportunity>, List<PerpAlphaOpportunity>> {
        // Skip markets without a price or with thin open interest.
        val clean = opportunities.filter { it.markPriceUsd > 0.0 && it.openInterestUsd >= 350_000.0 }
        // Both lists rank by score first, so one market can appear in both. Longs break ties by
        // the largest funding magnitude in either direction, while shorts break ties by the lowest
        // signed funding rate. A limit of 0 gives two empty lists, and a negative limit makes take
        // throw.
        val topLongs = clean.sortedWith(compareByDescending<PerpAlphaOpportunity> { it.score }.thenByDescending { abs(it.fundingRateApr) }.thenByDescending { it.positionPressure }).take(limit)
        val topShorts = clean.sortedWith(compareByDescending<PerpAlphaOpportunity> { it.score }.thenBy { it.fundingRateApr }.thenByDescending { it.positionPressure }).take(limit)
        return topLongs to topShorts
    }

    fun filterOpportunitiesByCategory(opportunities: List<PerpAlphaOpportunity>, category: PerpMarketCategory): List<PerpAlphaOpportunity> {
        // The when is the lambda's result, so it must cover every category. Adding a constant
        // without a branch here stops compilation.
        return opportunities.filter { opportunity ->
            when (category) {
                PerpMarketCategory.ALL_MARKETS -> true
                PerpMarketCategory.MEME_AND_DEFI_ONLY -> opportunity.contract.sector == PerpAssetSector.MEMECOIN || opportunity.contract.sector == PerpAssetSector.DEFI
                PerpMarketCategory.MEMECOIN_ONLY -> opportunity.contract.sector == PerpAssetSector.MEMECOIN
                PerpMarketCategory.DEFI_ONLY -> opportunity.contract.sector == PerpAssetSector.DEFI
            }
        }.sortedWith(compareByDescending<PerpAlphaOpportunity> { it.score }.thenByDescending { it.change24hPct }.thenByDescending { it.volume24hUsd })
    }

    /**
     * Enums are written by name, so renaming a constant changes the stored text. org.json rejects
     * NaN and infinite doubles with a JSONException, so one bad numeric field fails the whole
     * encode.
     */
    fun encodeStateJson(bundle: PersistedSolPerpsBundle): String {
        val root = JSONObject()
        root.put("mode", bundle.mode.name)
        root.put("paperAvailableSol", bundle.paperAvailableSol)
        root.put("timeframe", bundle.timeframe.name)
        val cfg = JSONObject()
        with(cfg) {
            put("collateralSol", bundle.config.collateralSol)
            put("leverage", bundle.config.leverage)
            put("maxLeverageCap", bundle.config.maxLeverageCap)
            put("directionBias", bundle.config.directionBias.name)
            put("activeStrategy", bundle.config.activeStrategy.name)
            put("venue", bundle.config.venue.name)
            put("stopLossRoePct", bundle.config.stopLossRoePct)
            put("takeProfitRoePct", bundle.config.takeProfitRoePct)
            put("enableAutoBreakeven", bundle.config.enableAutoBreakeven)
            put("breakevenTriggerRoePct", bundle.config.breakevenTriggerRoePct)
            put("enablePartialTpLadder", bundle.config.enablePartialTpLadder)
            put("enableTrailingStop", bundle.config.enableTrailingStop)
            put("trailingActivationRoePct", bundle.config.trailingActivationRoePct)
            put("trailingDropRoePct", bundle.config.trailingDropRoePct)
            put("maxConcurrentPositions", bundle.config.maxConcurrentPositions)
            put("maxDailyDrawdownSol", bundle.config.maxDailyDrawdownSol)
            put("maxMarginUtilizationPct", bundle.config.maxMarginUtilizationPct)
            put("minLiquidationBufferPct", bundle.config.minLiquidationBufferPct)
            put("maxOracleSpreadPct", bundle.config.maxOracleSpreadPct)
            put("minConfluenceScore", bundle.config.minConfluenceScore)
            put("startingPaperSol", bundle.config.startingPaperSol)
            put("enableFundingGuard", bundle.config.enableFundingGuard)
            put("hideRiskGuardrails", bundle.config.hideRiskGuardrails)
            put("chartScaleMode", bundle.config.chartScaleMode.name)
            put("millisecondLiveMode", bundle.config.millisecondLiveMode)
            put("showEma", bundle.config.showEma)
            put("showVwap", bundle.config.showVwap)
            put("showVolume", bundle.config.showVolume)
            put("showPositionLines", bundle.config.showPositionLines)
            put("showTradeMarkers", bundle.config.showTradeMarkers)
            put("requirePaperValidationBeforeLive", bundle.config.requirePaperValidationBeforeLive)
            put("memeDefiAutoOnlyEnabled", bundle.config.memeDefiAutoOnlyEnabled)
            put("memeDefiSectorFilter", bundle.config.memeDefiSectorFilter.name)
            put("fastProfitScalpMode", bundle.config.fastProfitScalpMode)
            put("autoRotateTopAlphaPerp", bundle.config.autoRotateTopAlphaPerp)
            put("selectedPerpCoin", bundle.config.selectedPerpCoin)
            put("autoRouteAllMemeVenues", bundle.config.autoRouteAllMemeVenues)
            // Venues are stored as an array of enum names in the collection's iteration order. An
            // empty set still writes an empty array.
            put("enabledMemeDefiVenues", JSONArray().apply {
                bundle.config.enabledMemeDefiVenues.forEach { put(it.name) }
            })
        }
        root.put("config", cfg)
        // The first 80 positions in list order are kept and the rest are not written, so callers
        // that want recent positions saved must order the list accordingly.
        val arr = JSONArray()
        // Persist at most 80 positions.
        bundle.positions.take(80).forEach { position ->
            arr.put(JSONObject().apply {
                put("id", position.id)
                put("mode", position.mode.name)
                put("venue", position.venue.name)
                put("side", position.side.name)
                put("status", position.status.name)
                put("collateralSol", position.collateralSol)
                put("leverage", position.leverage)
                put("notionalUsd", position.notionalUsd)
                put("sizeSol", position.sizeSol)
                put("entryPriceUsd", position.entryPriceUsd)
                put("markPriceUsd", position.markPriceUsd)
                put("peakPriceUsd", position.peakPriceUsd)
                put("troughPriceUsd", position.troughPriceUsd)
                put("liquidationPriceUsd", position.liquidationPriceUsd)
                put("stopLossPriceUsd", position.stopLossPriceUsd)
                put("takeProfitPriceUsd", position.takeProfitPriceUsd)
                put("isBreakevenArmed", position.isBreakevenArmed)
                put("highestTpTierSold", position.highestTpTierSold)
                put("remainingFraction", position.remainingFraction)
                put("realizedPnlSol", position.realizedPnlSol)
                put("realizedPnlUsd", position.realizedPnlUsd)
                put("feesPaidSol", position.feesPaidSol)
                put("fundingPaidSol", position.fundingPaidSol)
                put("entryReason", position.entryReason)
                put("exitReason", position.exitReason)
                put("txSignature", position.txSignature)
                put("openedAtMs", position.openedAtMs)
                // The key is left out when there is no close time, so readers must treat a missing
                // key as still open.
                position.closedAtMs?.let { put("closedAtMs", it) }
                put("lastTickAtMs", position.lastTickAtMs)
                // This key is omitted when no strategy is recorded, rather than written as null.
                position.strategyUsed?.let { put("strategyUsed", it.name) }
                put("impliedMarketCapUsd", position.impliedMarketCapUsd)
                put("executionVenueLabel", position.executionVenueLabel)
                put("tokenSymbol", position.tokenSymbol)
                put("underlyingTokenName", position.underlyingTokenName)
                put("underlyingMintAddress", position.underlyingMintAddress)
                put("entryConfluenceScore", position.entryConfluenceScore)
                put("executionRouteLabel", position.executionRouteLabel)
                put("liveCollateralMint", position.liveCollateralMint)
                put("liveEntryTokenAmountAtomic", position.liveEntryTokenAmountAtomic)
                put("assetSector", position.assetSector.name)
                put("contractCoin", position.contractCoin)
                put("entrySignals", JSONArray().apply { position.entrySignals.forEach { put(it) } })
            })
        }
        root.put("positions", arr)
        // The output is compact with no indentation.
        return root.toString()
    }
}
