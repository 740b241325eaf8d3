package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BankrollStatus
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PeerTraderCohortProfile

object DayTraderEngine {

    const val DEFAULT_STARTING_CAPITAL_USD = 31.0
    const val DEFAULT_STRICT_AUTO_BUY_USD = 5.0
    const val DEFAULT_GAS_RESERVE_USD = 1.5
    const val DEFAULT_GOAL_TARGET_USD = 2000.0

    /** Candidate filter for the profit strategy simulation: priced, not blacklisted and free of rug patterns. */
    private fun isSimulationCandidate(
        effectiveProfiles: List<PeerTraderCohortProfile>,
        learningMemory: AdaptiveLearningMemory,
        item: MemecoinMarketItem
    ): Boolean {
        if (item.priceUsd <= 0.0) return false
        if (matchesBlacklistedDevOrPattern(item, effectiveProfiles, learningMemory.blacklistedLossFingerprints).first) return false
        return inspectForRugPatterns(item, learningMemory).isClean()
    }

    fun computeBankrollStatus(
        startingCapitalUsd: Double = DEFAULT_STARTING_CAPITAL_USD,
        positions: List<DayTradePosition>,
        strictAutoBuyUsd: Double = DEFAULT_STRICT_AUTO_BUY_USD,
        gasReserveUsd: Double = DEFAULT_GAS_RESERVE_USD,
        goalTargetUsd: Double = DEFAULT_GOAL_TARGET_USD,
        verifiedWalletEquityUsd: Double? = null,
        verifiedStartUsd: Double? = null
    ): BankrollStatus {
        val cap = (verifiedStartUsd ?: startingCapitalUsd).coerceAtLeast(0.0)
        val realizedNet = computeStats(positions, cap).realizedProfitUsd
        // Moonbag positions are left out of open exposure.
        val open = positions.filter { !it.isClosed && !it.isMoonbagActive }
        val openExposure = open.sumOf { (it.investedUsd * it.remainingFraction.coerceIn(0.0, 1.0)).coerceAtLeast(0.0) }
        // A verified wallet balance is topped up with open exposure at cost, e.g. 20 + 10 = 30
        // equity.
        val equity = if (verifiedWalletEquityUsd != null) {
            (verifiedWalletEquityUsd + openExposure).coerceAtLeast(0.0)
        } else {
            (cap + realizedNet).coerceAtLeast(0.0)
        }
        // With a verified wallet, its balance already excludes open positions, so only the gas
        // reserve is held back. Otherwise: cap 31, realized 0, exposure 5, gas 1.5 gives 24.5
        // free, and 24.5 / 5 gives 4 slots.
        val freeCash = if (verifiedWalletEquityUsd != null) {
            (verifiedWalletEquityUsd - gasReserveUsd).coerceAtLeast(0.0)
        } else {
            (equity - openExposure - gasReserveUsd).coerceAtLeast(0.0)
        }
        // The floor of 1 keeps the slot division from dividing by zero.
        val slotCost = strictAutoBuyUsd.coerceAtLeast(1.0)
        return BankrollStatus(
            cap,
            realizedNet,
            openExposure,
            equity,
            freeCash,
            (goalTargetUsd - equity).coerceAtLeast(0.0),
            slotCost,
            (freeCash / slotCost).toInt().coerceAtLeast(0)
        )
    }

    /** Coerce minute buy-pressure; if textbook net-flow exists, prefer it over a stale/zero ratio field. */
    fun effectiveBuyFlowRatio(token: MemecoinMarketItem): Double {
        val tx5m = token.buys5m + token.sells5m
        // Counts decide only with at least 8 trades and more buys than sells; maxOf keeps the
        // result from falling below the stored ratio.
        val minuteRatio = if (tx5m >= 8 && token.buys5m > token.sells5m) {
            token.buys5m.toDouble() / tx5m
        } else {
            token.buyPressureRatio
        }
        return maxOf(token.buyPressureRatio, minuteRatio).coerceIn(0.0, 1.0)
    }

    /** Deep-liquidity runner with strong 5m buy flow and a 1h price gain between 10% and 85%. */
    fun isVerifiedDeepLiquidityOrganicRunner(
        liquidityUsd: Double,
        volume5m: Double,
        buys5m: Int,
        sells5m: Int,
        buyPressureRatio: Double,
        priceChange1h: Double
    ): Boolean =
        liquidityUsd >= 35_000.0 &&
            volume5m >= 15_000.0 &&
            buys5m >= 30 &&
            sells5m >= 5 &&
            buys5m > sells5m &&
            buyPressureRatio >= 0.56 &&
            priceChange1h in 10.0..85.0
}
