package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class DayTraderEngine {

    /**
     * Checks whether a token with enough liquidity shows a fresh, buyer-led 5m burst: solid 5m volume and buys,
     * a bounded positive 5m move and 5m volume well above the hourly pace.
     */
    fun isHighVelocityMultiVenueRunner(token: MemecoinMarketItem, minLpRequired: Double): Boolean {
        if (token.liquidityUsd < minLpRequired) return false

        val bfr = effectiveBuyFlowRatio(token)
        // Because the comparison is negated, a NaN 5m volume passes this check.
        val medianish5mPrint = !(token.volume5m < 1200.0)
        val buysSmallAct = token.buys5m >= 7 && token.sells5m >= 1
        if (medianish5mPrint && buysSmallAct && token.buys5m > token.sells5m) {
            val verifiedDeep = isVerifiedDeepLiquidityOrganicRunner(
                token.liquidityUsd,
                token.volume5m,
                token.buys5m,
                token.sells5m,
                bfr,
                token.priceChange1h
            )
            // Verified deep-liquidity runners may move further in 5m before being rejected.
            val move5mMax = if (verifiedDeep) 55.0 else 26.0
            // The negated ratio test likewise lets a NaN buy-flow ratio through.
            if (token.priceChange5m in 1.2..move5mMax && !(bfr < 0.56)) {
                // Example: 6000 hourly volume gives a pace of 500 per 5m, so 1000 in the last 5m
                // is an acceleration of 2.0.
                val recentPacePer5m = (token.volume1h / 12.0).coerceAtLeast(1.0)
                // With too little hourly volume to compare against, a fixed acceleration is assumed.
                val accel = if (token.volume1h >= 500.0) token.volume5m / recentPacePer5m else 2.2
                if (accel >= 1.85) return true
            }
        }
        return false
    }
}
