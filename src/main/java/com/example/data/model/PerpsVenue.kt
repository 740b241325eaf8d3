/*
 * Lists perpetual-futures trading venues, each with a display label, a base web URL, a fee in
 * basis points, meme and DeFi support flags and a routing backend name. buildMarketUrl turns a
 * coin symbol into a link. Only Hyperliquid, Drift and Based get per-coin URLs; every other venue
 * returns its fixed webUrl.
 */
package com.example.data.model

import java.util.Locale

/**
 * Every entry passes all seven arguments, so the defaults never apply here. JUPITER_PERPS is the
 * only entry with supportsMemecoinPerps set to false.
 */
enum class PerpsVenue(
    val label: String,
    val webUrl: String,
    val feeBps: Double,
    val shortLabel: String = label,
    val supportsMemecoinPerps: Boolean = true,
    val supportsDefiPerps: Boolean = true,
    val routingBackend: String = "HYPERLIQUID"
) {
    PHANTOM_PERPS("Phantom Perps", "https://phantom.app/perps", 5.5, "Phantom", true, true, "HYPERLIQUID"),
    FOMO_PERPS("Fomo Perps", "https://fomo.fund/perps", 5.0, "Fomo", true, true, "HYPERLIQUID"),
    PUMP_PERPS("Pump Perps", "https://pump.fun/perps", 5.5, "Pump", true, true, "SOLANA_MEME"),

    HYPERLIQUID("Hyperliquid", "https://app.hyperliquid.xyz/trade/SOL", 3.5, "Hyperliquid", true, true, "HYPERLIQUID"),
    AXIOM_PERPS("Axiom Perps", "https://axiom.trade/perps", 4.5, "Axiom", true, true, "HYPERLIQUID"),
    GMGN_PERPS("GMGN Perps", "https://gmgn.ai/sol/perps", 5.0, "GMGN", true, true, "HYPERLIQUID"),
    FLASH_TRADE("Flash Trade", "https://beast.flash.trade/", 6.0, "Flash", true, true, "SOLANA_ONCHAIN"),
    DRIFT_PROTOCOL("Drift Perps", "https://app.drift.trade/SOL-PERP", 5.0, "Drift", true, true, "SOLANA_ONCHAIN"),
    JUPITER_PERPS("Jupiter Perps", "https://jup.ag/perps", 6.0, "Jupiter", false, true, "SOLANA_ONCHAIN"),
    BASED_PERPS("Based Perps", "https://app.based.one/trade/SOL", 4.0, "Based", true, true, "HYPERLIQUID"),
    ADRENA_PERPS("Adrena Perps", "https://app.adrena.xyz/trade", 5.5, "Adrena", true, true, "SOLANA_ONCHAIN");

    fun buildMarketUrl(coin: String): String {
        // The suffix is stripped before uppercasing, so " SOL-PERP " becomes "SOL". Locale.ROOT
        // keeps the case mapping independent of the device language.
        val clean = coin.trim().removeSuffix("-PERP").uppercase(Locale.ROOT)
        // Drift uses 1M-prefixed symbols for meme perps
        val driftCoin = when (clean) {
            "BONK", "KBONK" -> "1MBONK"
            "PEPE", "KPEPE" -> "1MPEPE"
            else -> clean
        }
        return when (this) {
            HYPERLIQUID -> "https://app.hyperliquid.xyz/trade/$clean"
            // For example, "kbonk" becomes "KBONK", which maps to "1MBONK" and gives
            // ".../1MBONK-PERP".
            DRIFT_PROTOCOL -> "https://app.drift.trade/${driftCoin}-PERP"
            BASED_PERPS -> "https://app.based.one/trade/$clean"
            else -> webUrl
        }
    }

    companion object {
        /**
         * Returns every entry and ignores both support flags, so JUPITER_PERPS is included.
         */
        fun memeDefiSupportedVenues(): Set<PerpsVenue> = entries.toSet()
    }
}
