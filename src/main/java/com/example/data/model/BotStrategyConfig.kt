/*
 * Holds per-bot trading settings and turns them into concrete amounts: the dev buy is resolved
 * from a platform minimum, a USD amount or a fixed SOL figure, and take-profit sell shares are
 * rescaled around a clamped moonbag.
 */
package com.example.data.model

/**
 * Strategy configuration for each auto-trading bot instance.
 * Amount is entered in USD (default $10).
 */
data class BotStrategyConfig(
    val devBuyUsd: Double = 10.0,
    val devBuySol: Double = 0.055,
    val usePlatformMinimum: Boolean = false,
    val launchPlatform: LaunchPlatform = LaunchPlatform.METEORA_DBC,

    val tp1GainPct: Double = 80.0,
    val tp1SellPct: Int = 40,
    val tp2GainPct: Double = 220.0,
    val tp2SellPct: Int = 30,
    val tp3GainPct: Double = 500.0,
    val tp3SellPct: Int = 20,
    val moonbagPct: Int = 10,

    val stopLossPct: Double = 25.0,
    val moveStopToBreakevenAfterTp1: Boolean = true,
    val autoScaleOnTp: Boolean = true,
    val slippagePct: Int = 15,
    val priorityFeeSol: Double = 0.0005,
    val targetDex: String = "meteora-dbc",
    val jitoMevProtect: Boolean = true,
) {
    /**
     * The USD path applies only when the price is above 1; for example, $10 at 200 per SOL gives
     * 0.05 SOL, which is raised to the platform minimum if that is lower.
     */
    fun resolveDevBuySol(solPriceUsd: Double): Double = when {
        usePlatformMinimum -> launchPlatform.minDevSnipeSol.coerceAtLeast(0.005)
        solPriceUsd > 1.0 && devBuyUsd > 0.0 ->
            (devBuyUsd / solPriceUsd).coerceAtLeast(launchPlatform.minDevSnipeSol)
        else -> devBuySol.coerceAtLeast(launchPlatform.minDevSnipeSol)
    }

    fun resolveEffectiveDevBuyUsd(solPriceUsd: Double): Double = when {
        usePlatformMinimum -> {
            // When no price above 1 is given, the fallback rate of 185.0 converts the platform
            // minimum to USD, and the result is never below 1.
            val rate = if (solPriceUsd > 1.0) solPriceUsd else 185.0
            (launchPlatform.minDevSnipeSol * rate).coerceAtLeast(1.0)
        }
        else -> devBuyUsd
    }

    fun normalizedWithMoonbag(desiredMoonbagPct: Int = moonbagPct): BotStrategyConfig {
        val safeMoonbag = desiredMoonbagPct.coerceIn(5, 40)
        val tradable = 100 - safeMoonbag
        // The sell shares are scaled proportionally into what the moonbag leaves; with a moonbag
        // of 20 and the default 40/30/20 shares, tradable is 80, giving 35, 26 and the remainder
        // 19 for tp3.
        val total = (tp1SellPct + tp2SellPct + tp3SellPct).coerceAtLeast(1)
        val tp1 = ((tp1SellPct.toDouble() / total) * tradable).toInt().coerceAtLeast(5)
        val tp2 = ((tp2SellPct.toDouble() / total) * tradable).toInt().coerceAtLeast(5)
        val tp3 = (tradable - tp1 - tp2).coerceAtLeast(0)
        return copy(
            tp1SellPct = tp1,
            tp2SellPct = tp2,
            tp3SellPct = tp3,
            moonbagPct = safeMoonbag,
        )
    }
}
