/*
 * Holds one immutable set of settings for trading SOL perpetual futures. It covers sizing
 * (collateral and leverage), exits measured as ROE percentages (stop loss, take profit, breakeven,
 * trailing), account-wide risk limits, paper-trading balance, chart display toggles, and meme/DeFi
 * venue routing. Every property has a default, so a bare constructor call yields a complete
 * configuration, and copy() changes individual fields.
 */
package com.example.data.model

/**
 * Fields are stored exactly as passed, with no cross-checks between them, such as leverage against
 * maxLeverageCap. With the defaults, 0.15 SOL of collateral at 5.0x leverage gives 0.75 SOL of
 * exposure. The enabledMemeDefiVenues default is evaluated on each construction that omits it.
 */
data class SolPerpConfig(
    val collateralSol: Double = 0.15,
    val leverage: Double = 5.0,
    val maxLeverageCap: Double = 15.0,
    val directionBias: PerpDirectionBias = PerpDirectionBias.BOTH,
    val activeStrategy: PerpStrategyId = PerpStrategyId.EMA_TREND_BREAKOUT,
    val venue: PerpsVenue = PerpsVenue.JUPITER_PERPS,
    val stopLossRoePct: Double = 15.0,
    val takeProfitRoePct: Double = 35.0,
    val enableAutoBreakeven: Boolean = true,
    val breakevenTriggerRoePct: Double = 10.0,
    val enablePartialTpLadder: Boolean = true,
    val enableTrailingStop: Boolean = true,
    val trailingActivationRoePct: Double = 16.0,
    val trailingDropRoePct: Double = 6.0,
    val maxConcurrentPositions: Int = 5,
    val maxDailyDrawdownSol: Double = 0.5,
    val maxMarginUtilizationPct: Double = 60.0,
    val minLiquidationBufferPct: Double = 5.0,
    val maxOracleSpreadPct: Double = 0.8,
    val maxConsecutiveLossesBeforeCooldown: Int = 3,
    val cooldownMinutes: Int = 3,
    val minConfluenceScore: Int = 66,
    val startingPaperSol: Double = 5.0,
    val enableFundingGuard: Boolean = true,
    val maxAdverseFunding8hPct: Double = 0.05,
    val maintenanceMarginRate: Double = 0.01,
    // Allow hiding risk guardrails
    val hideRiskGuardrails: Boolean = false,
    val chartScaleMode: PerpChartScaleMode = PerpChartScaleMode.MARKET_CAP_USD,
    val millisecondLiveMode: Boolean = true,

    // User-selectable chart indicators
    val showEma: Boolean = true,
    val showVwap: Boolean = true,
    val showVolume: Boolean = true,
    val showPositionLines: Boolean = true,
    val showTradeMarkers: Boolean = true,

    val requirePaperValidationBeforeLive: Boolean = false,

    // Meme/Defi auto-only mode and sector scope
    val memeDefiAutoOnlyEnabled: Boolean = false,
    val memeDefiSectorFilter: PerpMarketCategory = PerpMarketCategory.MEME_AND_DEFI_ONLY,
    val fastProfitScalpMode: Boolean = true,
    val autoRotateTopAlphaPerp: Boolean = true,
    val selectedPerpCoin: String = "SOL",

    // Venue routing across selected meme/defi venues
    val autoRouteAllMemeVenues: Boolean = true,
    val enabledMemeDefiVenues: Set<PerpsVenue> = PerpsVenue.memeDefiSupportedVenues()
)
