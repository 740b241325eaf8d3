/*
 * Holds one immutable snapshot of the SOL perpetuals screen, with defaults that describe the
 * starting state: paper simulation, auto trading off and the feed still loading. Updates are made
 * by copying with changed fields. Positions from both execution modes share a single list. The
 * derived getters are recomputed from mode, security balances and positions on every access, so
 * changing mode alone switches which balance and positions are exposed.
 */
package com.example.data.model

import com.example.core.BotAiSupervisorState
import com.example.core.BotDomain
import com.example.core.BotErrorLogEntry

data class SolPerpUiState(
    val mode: PerpsExecutionMode = PerpsExecutionMode.PAPER_SIMULATION,
    val isAutoTradingEnabled: Boolean = false,
    val isLoadingFeed: Boolean = true,
    val isExecutingOrder: Boolean = false,
    val feedError: String? = null,
    val market: SolPerpMarketSnapshot = SolPerpMarketSnapshot(),
    val config: SolPerpConfig = SolPerpConfig(),
    val consensus: PerpSignalConsensus = PerpSignalConsensus(),
    val backtestResults: List<PerpBacktestStrategyResult> = emptyList(),
    val positions: List<SolPerpPosition> = emptyList(),
    val stats: SolPerpStats = SolPerpStats(),
    val security: SolPerpSecurityState = SolPerpSecurityState(),
    val perpsWalletState: DevWalletUiState = DevWalletUiState(),
    val auditLog: List<SolPerpAuditEntry> = emptyList(),
    val lastActionBanner: String? = null,
    val hideRiskGuardrails: Boolean = false,
    val chartScaleMode: PerpChartScaleMode = PerpChartScaleMode.MARKET_CAP_USD,
    val millisecondLiveMode: Boolean = true,
    val selectedTradeForDetail: SolPerpPosition? = null,
    val smartTraderIntel: PerpSmartTraderIntel = PerpSmartTraderIntel(),
    val tickLatencyMs: Long = 0L,
    val lastCacheCleanAtMs: Long = 0L,
    val aiSupervisor: BotAiSupervisorState = BotAiSupervisorState(bot = BotDomain.SOL_PERPS),
    val diagnosticErrors: List<BotErrorLogEntry> = emptyList(),
    val paperExpectancy: StrategyExpectancyReport = StrategyExpectancyReport(unitLabel = "SOL"),
    val memeDefiOpportunities: List<PerpAlphaOpportunity> = emptyList(),
    val topAlphaOpportunity: PerpAlphaOpportunity? = null,
    val isScanningMemeDefi: Boolean = false,
    val lastAlphaScanMs: Long = 0L,
    val activeMarketContract: PerpMarketContract = PerpMarketContract(
        coin = "SOL",
        displaySymbol = "SOL-PERP",
        name = "Solana (Wrapped SOL Perpetual)",
        sector = PerpAssetSector.SOL_CORE,
        solanaMintAddress = "So11111111111111111111111111111111111111112",
        impliedCirculatingSupply = 485_000_000.0
    ),
    val solReferencePriceUsd: Double = 0.0
) {
    // Live mode keeps a gas reserve out of the on-chain balance; paper mode uses the paper balance.
    val spendableSol: Double
        get() = if (mode == PerpsExecutionMode.LIVE_SOL_PERPS) {
            (security.onChainSolBalance - LIVE_SOL_GAS_RESERVE).coerceAtLeast(0.0)
        } else {
            // A negative paper balance is reported as zero, so callers never size orders from a
            // negative amount.
            security.paperAvailableSol.coerceAtLeast(0.0)
        }
    // Closed positions and positions from the other mode are both excluded, so paper positions
    // never appear while live. A new list is built on each read.
    val openPositionsForCurrentMode: List<SolPerpPosition>
        get() = positions.filter { !it.isClosed && it.mode == mode }

    // Together with the open list, this splits the current mode's positions into two disjoint
    // sets.
    val closedPositionsForCurrentMode: List<SolPerpPosition>
        get() = positions.filter { it.isClosed && it.mode == mode }

    companion object {
        /**
         * Example: an on-chain balance of 1.0 gives 0.992 spendable, while 0.005 gives 0.0 after
         * clamping.
         */
        const val LIVE_SOL_GAS_RESERVE = 0.008
    }
}
