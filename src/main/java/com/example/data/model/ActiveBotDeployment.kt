/*
 * Holds one deployed bot position and derives its value without stored prices. Tokens are valued
 * at the invested SOL, scaled by the share of tokens held and by the market cap ratio since entry.
 * Realized SOL is then added to get the total.
 */
package com.example.data.model

data class ActiveBotDeployment(
    val id: String,
    val mode: BotExecutionMode,
    val phase: BotLifecyclePhase,
    val launchPackage: BotLaunchPackage,
    val config: BotStrategyConfig,
    val mintAddress: String,
    val deployerWalletId: String? = null,
    val deployerAddress: String = "",
    val txSignature: String? = null,
    val ipfsUri: String? = null,
    val investedSol: Double,
    val realizedSol: Double = 0.0,
    val initialTokenBalance: Double,
    val remainingTokenBalance: Double,
    val moonbagTokenBalance: Double,
    val entryMarketCapUsd: Double,
    val currentMarketCapUsd: Double,
    val peakMarketCapUsd: Double,
    val marketCapHistoryUsd: List<Double>,
    val tp1Triggered: Boolean = false,
    val tp2Triggered: Boolean = false,
    val tp3Triggered: Boolean = false,
    val stopTriggered: Boolean = false,
    val moonbagLocked: Boolean = false,
    val isAutoTradingPaused: Boolean = false,
    val logs: List<BotExecutionLog> = emptyList(),
    val createdAtMs: Long = System.currentTimeMillis()
) {
    /** Current market cap relative to entry market cap, floored at 0.05 */
    val curveMultiplier: Double
        get() = if (entryMarketCapUsd > 0) (currentMarketCapUsd / entryMarketCapUsd).coerceAtLeast(0.05) else 1.0

    /**
     * Because the multiplier is floored at 0.05, this never drops below -95; a multiplier of 1.5
     * gives 50.0.
     */
    val pnlPct: Double get() = (curveMultiplier - 1.0) * 100.0

    /**
     * With 2 SOL invested, half the tokens left and a multiplier of 3, this is 0.5 * 2 * 3 = 3.0
     * SOL.
     */
    val unrealizedBagSol: Double get() =
        if (initialTokenBalance > 0) (remainingTokenBalance / initialTokenBalance) * investedSol * curveMultiplier
        else 0.0

    val moonbagValueSol: Double get() =
        if (initialTokenBalance > 0) (moonbagTokenBalance / initialTokenBalance) * investedSol * curveMultiplier
        else 0.0

    val totalValueSol: Double get() = realizedSol + unrealizedBagSol

    val netProfitSol: Double get() = totalValueSol - investedSol

    /**
     * Balances at or below 0.0001 count as dust, so the position reads as closed.
     */
    val isPositionClosed: Boolean get() =
        phase == BotLifecyclePhase.STOPPED || remainingTokenBalance <= 0.0001
}
