package com.example.ui.viewmodel

import com.example.data.repository.fetchLiveSolUsdPrice

import com.example.data.model.BotExecutionMode

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.flow.update

internal suspend fun MoonPulseViewModel.resetWalletAccountingBaselineInternal(
    walletAddr: String,
    announce: Boolean
) {
    // Sync the live on-chain SOL balance when a wallet exists and the reset is announced.
    val freshSol = if (walletAddr.isNotBlank() && announce) {
        // A failed fetch yields null, and the cached balance is used instead.
        solanaRpcRepo.fetchSolBalance(walletAddr).getOrNull()
    } else {
        null
    }
    if (freshSol != null) {
        lastExpectedSolTransferAtMs = System.currentTimeMillis()
        _devWalletState.update {
            it.copy(onChainBalanceSol = freshSol, isRefreshingBalance = false, balanceError = null)
        }
    }

    if (announce) {
        // Prices of 1.0 or below are ignored and the stored price is kept.
        marketRepo.fetchLiveSolUsdPrice()?.takeIf { px -> px > 1.0 }?.also { _solPriceUsd.value = it }
    }
    val solForUsd = freshSol ?: _devWalletState.value.onChainBalanceSol
    // 185.0 applies only while no stored price above 1.0 exists.
    val marketSol = _solPriceUsd.value.takeIf { it > 1.0 } ?: 185.0

    // Only rebaseline against a known, non-negative wallet balance.
    if (solForUsd == null || !(solForUsd >= 0.0)) {
        refreshDevWalletBalance(announce)
        return
    }

    val sol = solForUsd
    // Equity = live wallet SOL + cost basis still locked in open live positions.
    // Realized PnL from closed rows is subtracted so the anchor reflects the portfolio
    // before those trades.
    val allLive = _dayTradePositions.value.filter { it.mode == BotExecutionMode.PUMP_PORTAL_LIVE }
    val openValueSol = allLive
        .filter { !it.isClosed }
        .sumOf { it.investedSol * it.remainingFraction.coerceIn(0.0, 1.0) }
    val sessionCurrentSol = sol + openValueSol
    // Each closed row's realized profit is clamped to +/-100 SOL; a non-finite sum counts as zero.
    val closedProfitSol = allLive
        .filter { it.isClosed }
        .sumOf { (it.realizedSol - it.investedSol).coerceIn(-100.0, 100.0) }
        .takeIf { abs(it) <= Double.MAX_VALUE } ?: 0.0
    // Wallet 10 SOL plus 1 SOL open, minus 3 SOL closed profit, anchors at 8 SOL. Results below
    // zero become zero.
    var anchoredStartSol = (sessionCurrentSol - closedProfitSol).coerceAtLeast(0.0)
    startWalletSolBaseline = anchoredStartSol
    startWalletUsdBaseline = anchoredStartSol * marketSol
    lastObservedWalletSol = sol
    lastExpectedSolTransferAtMs = System.currentTimeMillis()
    persistTruthfulAccountingPrefs()
    _walletAccountingState.update { it.copy(needsRebaseline = false, rebaselineReason = null) }
    // Clear any stale day-trade error notice now that the baseline is anchored.
    _dayTradeErrorNotice.value = null
    recomputeWalletAccounting()
    if (announce) {
        _statusBanner.tryEmit(
            "Synced & anchored: ${String.format(Locale.US, "%.4f", sol)} SOL live • " +
                "Start equity ${String.format(Locale.US, "%.4f", anchoredStartSol)} SOL " +
                "($${String.format(Locale.US, "%.2f", anchoredStartSol * marketSol)})"
        )
    }
}
