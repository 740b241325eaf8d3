package com.example.ui.viewmodel

import com.example.data.model.PerpAssetSector
import com.example.data.model.PerpChartScaleMode
import com.example.data.model.PerpDirectionBias
import com.example.data.model.PerpMarketCategory
import com.example.data.model.PerpPositionStatus
import com.example.data.model.PerpSide
import com.example.data.model.PerpStrategyId
import com.example.data.model.PerpTimeframe
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.PerpsVenue
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpPosition
import org.json.JSONObject
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

object SolPerpsEngine {

    /**
     * Default underlying mint for positions that store none or a blank one.
     */
    private const val SOL_MINT = "So11111111111111111111111111111111111111112"

    /**
     * Decodes a saved JSON state string into the persisted bundle, clamping config values and parsing each
     * stored position with safe fallbacks. Any failure yields the default bundle.
     */
    fun decodeStateJson(rawJson: String): PersistedSolPerpsBundle {
        // Blank input skips parsing and returns the defaults directly.
        if (rawJson.isBlank()) return PersistedSolPerpsBundle()
        return try {
            val root = JSONObject(rawJson)
            // valueOf throws on the empty string that optString returns for a missing key, and on
            // any unknown name. runCatching turns both into the default.
            val mode = runCatching { PerpsExecutionMode.valueOf(root.optString("mode")) }
                .getOrDefault(PerpsExecutionMode.PAPER_SIMULATION)
            val timeframe = runCatching { PerpTimeframe.valueOf(root.optString("timeframe")) }
                .getOrDefault(PerpTimeframe.M1)
            val defaultConfig = SolPerpConfig()
            val configObject = root.optJSONObject("config")
            val config = if (configObject == null) {
                defaultConfig
            } else {
                // The cap is decoded first because the accepted leverage range depends on it. For
                // example, a stored leverage of 30 with a stored cap of 10 loads as 10. A
                // non-finite leverage falls back to the default, lowered to the cap if needed.
                val maxLeverageCap = configObject.optDouble("maxLeverageCap", defaultConfig.maxLeverageCap)
                    .takeIf(Double::isFinite)
                    ?.coerceIn(2.0, 20.0)
                    ?: defaultConfig.maxLeverageCap
                // For each double, a missing or non-numeric key gives the default, which is then
                // clamped like a stored value. NaN or infinity skips the clamp and uses the
                // default as is. Int fields need no finiteness check and are only clamped.
                SolPerpConfig(
                    collateralSol = configObject.optDouble("collateralSol", defaultConfig.collateralSol)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(0.02, 100.0)
                        ?: defaultConfig.collateralSol,
                    leverage = configObject.optDouble("leverage", defaultConfig.leverage)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(1.0, maxLeverageCap)
                        ?: defaultConfig.leverage.coerceAtMost(maxLeverageCap),
                    maxLeverageCap = maxLeverageCap,
                    directionBias = runCatching {
                        PerpDirectionBias.valueOf(configObject.optString("directionBias"))
                    }.getOrDefault(defaultConfig.directionBias),
                    activeStrategy = runCatching {
                        PerpStrategyId.valueOf(configObject.optString("activeStrategy"))
                    }.getOrDefault(defaultConfig.activeStrategy),
                    venue = runCatching {
                        PerpsVenue.valueOf(configObject.optString("venue"))
                    }.getOrDefault(defaultConfig.venue),
                    stopLossRoePct = configObject.optDouble("stopLossRoePct", defaultConfig.stopLossRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(5.0, 40.0)
                        ?: defaultConfig.stopLossRoePct,
                    takeProfitRoePct = configObject.optDouble("takeProfitRoePct", defaultConfig.takeProfitRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(12.0, 120.0)
                        ?: defaultConfig.takeProfitRoePct,
                    enableAutoBreakeven = configObject.optBoolean("enableAutoBreakeven", defaultConfig.enableAutoBreakeven),
                    breakevenTriggerRoePct = configObject.optDouble("breakevenTriggerRoePct", defaultConfig.breakevenTriggerRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(3.0, 50.0)
                        ?: defaultConfig.breakevenTriggerRoePct,
                    enablePartialTpLadder = configObject.optBoolean("enablePartialTpLadder", defaultConfig.enablePartialTpLadder),
                    enableTrailingStop = configObject.optBoolean("enableTrailingStop", defaultConfig.enableTrailingStop),
                    trailingActivationRoePct = configObject.optDouble("trailingActivationRoePct", defaultConfig.trailingActivationRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(5.0, 100.0)
                        ?: defaultConfig.trailingActivationRoePct,
                    trailingDropRoePct = configObject.optDouble("trailingDropRoePct", defaultConfig.trailingDropRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(2.0, 30.0)
                        ?: defaultConfig.trailingDropRoePct,
                    maxConcurrentPositions = configObject.optInt("maxConcurrentPositions", defaultConfig.maxConcurrentPositions)
                        .coerceIn(1, 5),
                    maxDailyDrawdownSol = configObject.optDouble("maxDailyDrawdownSol", defaultConfig.maxDailyDrawdownSol)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(0.1, 5.0)
                        ?: defaultConfig.maxDailyDrawdownSol,
                    maxMarginUtilizationPct = configObject.optDouble("maxMarginUtilizationPct", defaultConfig.maxMarginUtilizationPct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(10.0, 90.0)
                        ?: defaultConfig.maxMarginUtilizationPct,
                    minLiquidationBufferPct = configObject.optDouble("minLiquidationBufferPct", defaultConfig.minLiquidationBufferPct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(2.0, 30.0)
                        ?: defaultConfig.minLiquidationBufferPct,
                    maxOracleSpreadPct = configObject.optDouble("maxOracleSpreadPct", defaultConfig.maxOracleSpreadPct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(0.1, 3.0)
                        ?: defaultConfig.maxOracleSpreadPct,
                    minConfluenceScore = configObject.optInt("minConfluenceScore", defaultConfig.minConfluenceScore)
                        .coerceIn(50, 92),
                    startingPaperSol = configObject.optDouble("startingPaperSol", defaultConfig.startingPaperSol)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(0.5, 500.0)
                        ?: defaultConfig.startingPaperSol,
                    enableFundingGuard = configObject.optBoolean("enableFundingGuard", defaultConfig.enableFundingGuard),
                    hideRiskGuardrails = configObject.optBoolean("hideRiskGuardrails", defaultConfig.hideRiskGuardrails),
                    chartScaleMode = runCatching {
                        PerpChartScaleMode.valueOf(configObject.optString("chartScaleMode"))
                    }.getOrDefault(defaultConfig.chartScaleMode),
                    millisecondLiveMode = configObject.optBoolean("millisecondLiveMode", defaultConfig.millisecondLiveMode),
                    showEma = configObject.optBoolean("showEma", defaultConfig.showEma),
                    showVwap = configObject.optBoolean("showVwap", defaultConfig.showVwap),
                    showVolume = configObject.optBoolean("showVolume", defaultConfig.showVolume),
                    showPositionLines = configObject.optBoolean("showPositionLines", defaultConfig.showPositionLines),
                    showTradeMarkers = configObject.optBoolean("showTradeMarkers", defaultConfig.showTradeMarkers),
                    requirePaperValidationBeforeLive = configObject.optBoolean(
                        "requirePaperValidationBeforeLive",
                        defaultConfig.requirePaperValidationBeforeLive
                    ),
                    memeDefiAutoOnlyEnabled = configObject.optBoolean(
                        "memeDefiAutoOnlyEnabled",
                        defaultConfig.memeDefiAutoOnlyEnabled
                    ),
                    memeDefiSectorFilter = runCatching {
                        PerpMarketCategory.valueOf(configObject.optString("memeDefiSectorFilter"))
                    }.getOrDefault(defaultConfig.memeDefiSectorFilter),
                    fastProfitScalpMode = configObject.optBoolean("fastProfitScalpMode", defaultConfig.fastProfitScalpMode),
                    autoRotateTopAlphaPerp = configObject.optBoolean(
                        "autoRotateTopAlphaPerp",
                        defaultConfig.autoRotateTopAlphaPerp
                    ),
                    selectedPerpCoin = configObject.optString("selectedPerpCoin", defaultConfig.selectedPerpCoin)
                        .ifBlank { defaultConfig.selectedPerpCoin },
                    autoRouteAllMemeVenues = configObject.optBoolean(
                        "autoRouteAllMemeVenues",
                        defaultConfig.autoRouteAllMemeVenues
                    ),
                    enabledMemeDefiVenues = configObject.optJSONArray("enabledMemeDefiVenues")
                        ?.let { array ->
                            buildSet {
                                // Unknown venue names are dropped one by one. An empty array, or
                                // one with only unknown names, yields the default set rather than
                                // an empty one.
                                for (i in 0 until array.length()) {
                                    runCatching { PerpsVenue.valueOf(array.optString(i)) }.getOrNull()?.let(::add)
                                }
                            }.ifEmpty { defaultConfig.enabledMemeDefiVenues }
                        }
                        ?: defaultConfig.enabledMemeDefiVenues
                )
            }
            // Positions keep their stored order. Nothing here removes duplicate ids.
            val positionList = mutableListOf<SolPerpPosition>()
            // A missing balance starts from the configured starting balance. A negative stored
            // balance is raised to 0.
            val persistedPaperAvailable = root.optDouble(
                "paperAvailableSol",
                config.startingPaperSol
            ).coerceAtLeast(0.0)
            root.optJSONArray("positions")?.let { positionsArray ->
                for (i in 0 until positionsArray.length()) {
                    // Entries that are not JSON objects are skipped, not turned into default
                    // positions.
                    val item = positionsArray.optJSONObject(i) ?: continue
                    val venue = runCatching { PerpsVenue.valueOf(item.optString("venue")) }
                        .getOrDefault(PerpsVenue.JUPITER_PERPS)
                    // An unreadable status counts as OPEN. That also makes remainingFraction
                    // default to 1.0 below.
                    val status = runCatching { PerpPositionStatus.valueOf(item.optString("status")) }
                        .getOrDefault(PerpPositionStatus.OPEN)
                    // A missing mark price falls back to the entry price. Missing peak and trough
                    // values are then taken from the higher and lower of the two.
                    val entryPriceUsd = item.optDouble("entryPriceUsd", 0.0)
                    val markPriceUsd = item.optDouble("markPriceUsd", entryPriceUsd)
                    // Several JSON keys differ from the property names they fill: "collateralSol"
                    // becomes marginSol and "realizedPnlSol" becomes realizedPnl. Keep both names
                    // in step with the encoder. Unlike config values, position fields are read as
                    // stored, with no clamping or finiteness check.
                    positionList.add(
                        SolPerpPosition(
                            id = item.optString("id", UUID.randomUUID().toString()),
                            mode = runCatching { PerpsExecutionMode.valueOf(item.optString("mode")) }
                                .getOrDefault(PerpsExecutionMode.PAPER_SIMULATION),
                            venue = venue,
                            side = runCatching { PerpSide.valueOf(item.optString("side")) }
                                .getOrDefault(PerpSide.LONG),
                            status = status,
                            marginSol = item.optDouble("collateralSol", 0.0),
                            leverage = item.optDouble("leverage", 5.0),
                            notionalUsd = item.optDouble("notionalUsd", 0.0),
                            sizeSol = item.optDouble("sizeSol", 0.0),
                            entryPriceUsd = entryPriceUsd,
                            markPriceUsd = markPriceUsd,
                            peakPriceUsd = item.optDouble("peakPriceUsd", max(entryPriceUsd, markPriceUsd)),
                            troughPriceUsd = item.optDouble("troughPriceUsd", min(entryPriceUsd, markPriceUsd)),
                            liquidationPriceUsd = item.optDouble("liquidationPriceUsd", 0.0),
                            stopLossPriceUsd = item.optDouble("stopLossPriceUsd", 0.0),
                            takeProfitPriceUsd = item.optDouble("takeProfitPriceUsd", 0.0),
                            isBreakevenArmed = item.optBoolean("isBreakevenArmed", false),
                            highestTpTierSold = item.optInt("highestTpTierSold", 0),
                            remainingFraction = item.optDouble(
                                "remainingFraction",
                                if (status == PerpPositionStatus.OPEN) 1.0 else 0.0
                            ),
                            realizedPnl = item.optDouble("realizedPnlSol", 0.0),
                            realizedPnlUsd = item.optDouble("realizedPnlUsd", 0.0),
                            feesPaidSol = item.optDouble("feesPaidSol", 0.0),
                            fundingPaidSol = item.optDouble("fundingPaidSol", 0.0),
                            entryReason = item.optString("entryReason", ""),
                            exitReason = item.optString("exitReason", ""),
                            txSignature = item.optString("txSignature", ""),
                            openedAtMs = item.optLong("openedAtMs", System.currentTimeMillis()),
                            closedAtMs = item.takeIf { it.has("closedAtMs") }?.optLong("closedAtMs"),
                            lastTickAtMs = item.optLong("lastTickAtMs", System.currentTimeMillis()),
                            priceSamples = listOf(
                                entryPriceUsd,
                                markPriceUsd
                            ).filter { it > 0.0 },
                            strategyUsed = item.takeIf { it.has("strategyUsed") }?.let {
                                // Unlike the other enums, the strategy stays null when absent or
                                // unrecognised instead of taking a default.
                                runCatching { PerpStrategyId.valueOf(it.optString("strategyUsed")) }.getOrNull()
                            },
                            impliedMarketCapUsd = item.optDouble("impliedMarketCapUsd", calculateImpliedSolMarketCap(entryPriceUsd)),
                            executionVenueLabel = item.optString("executionVenueLabel", venue.label),
                            tokenSymbol = item.optString("tokenSymbol", "SOL-PERP").ifBlank { "SOL-PERP" },
                            underlyingTokenName = item.optString("underlyingTokenName", "Solana (Wrapped SOL Perpetual)")
                                .ifBlank { "Solana (Wrapped SOL Perpetual)" },
                            underlyingMintAddress = item.optString("underlyingMintAddress", SOL_MINT)
                                .ifBlank { SOL_MINT },
                            entryConfluenceScore = item.optInt("entryConfluenceScore", 0),
                            entrySignals = buildList {
                                // Blank or missing signal strings are dropped, so the list holds
                                // only non-blank entries.
                                item.optJSONArray("entrySignals")?.let { signalArray ->
                                    for (j in 0 until signalArray.length()) {
                                        val signal = signalArray.optString(j)
                                        if (signal.isNotBlank()) {
                                            add(signal)
                                        }
                                    }
                                }
                            },
                            executionRouteLabel = item.optString("executionRouteLabel", ""),
                            liveCollateralMint = item.optString("liveCollateralMint", ""),
                            liveEntryTokenAmountAtomic = item.optString("liveEntryTokenAmountAtomic", ""),
                            assetSector = runCatching {
                                PerpAssetSector.valueOf(item.optString("assetSector"))
                            }.getOrDefault(PerpAssetSector.SOL_CORE),
                            contractCoin = item.optString("contractCoin", "SOL").ifBlank { "SOL" }
                        )
                    )
                }
            }
            // The timeframe and mode are read at the root, separately from config, so each falls
            // back on its own.
            PersistedSolPerpsBundle(
                mode = mode,
                paperAvailableSol = persistedPaperAvailable,
                config = config,
                positions = positionList,
                timeframe = timeframe
            )
        } catch (e: Throwable) {
            // Any failure not caught by a field-level runCatching lands here and replaces the
            // whole state with defaults, including every stored position.
            PersistedSolPerpsBundle()
        }
    }
}
