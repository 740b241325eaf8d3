package com.example.ui.viewmodel

import com.example.data.model.PerpAssetSector
import com.example.data.model.PerpMarketCategory
import com.example.data.model.PerpMarketContract
import com.example.data.model.PerpsVenue
import com.example.data.model.SolPerpConfig
import java.util.Locale

object SolPerpsEngine {
    const val SOL_FEE_RESERVE = 0.008
    private const val SIM_SLIPPAGE_BPS = 3.0

    val SOL_CONTRACT = PerpMarketContract(
        "SOL",
        "SOL-PERP",
        "Solana (Wrapped SOL Perpetual)",
        PerpAssetSector.SOL_CORE,
        "So11111111111111111111111111111111111111112",
        4.85E8
    )

    /** Meme + DeFi catalogs only — SOL core is handled by [SOL_CONTRACT]. */
    val MEME_DEFI_PERPS_CATALOG: List<PerpMarketContract> = listOf(
        // ── Top Solana Memecoins ──
        PerpMarketContract("WIF", "WIF-PERP", "dogwifhat", PerpAssetSector.MEMECOIN, "EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm", 9.9884E8),
        PerpMarketContract("kBONK", "BONK-PERP", "Bonk (1k)", PerpAssetSector.MEMECOIN, "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263", 7.7E10),
        PerpMarketContract("POPCAT", "POPCAT-PERP", "Popcat", PerpAssetSector.MEMECOIN, "7GCihgDB8fe6KNjn2MYtkzZcRjQy3t9GHdC8uHYmW2hr", 9.7997E8),
        PerpMarketContract("FARTCOIN", "FARTCOIN-PERP", "Fartcoin", PerpAssetSector.MEMECOIN, "9BB6NFEcjBCtnNLFko2FqVQBq8HHM13kCyYcdQbgpump", 1E9),
        PerpMarketContract("PENGU", "PENGU-PERP", "Pudgy Penguins", PerpAssetSector.MEMECOIN, "2zMMhcVQEXDtdECLnfKX4eJ7Q88v7B3tP7rM7E2Bpump", 6.286E10),
        PerpMarketContract("PNUT", "PNUT-PERP", "Peanut the Squirrel", PerpAssetSector.MEMECOIN, "2qEHjDLDLbuBgRYvsxhc5D6uDWAivNFZGan56P1tpump", 9.9985E8),
        PerpMarketContract("TRUMP", "TRUMP-PERP", "Official Trump", PerpAssetSector.MEMECOIN, "6p6xgHyF7AeE6TZkSmFsko444wqoP15icUSqi2jfGiPN", 2E8),
        PerpMarketContract("MEW", "MEW-PERP", "cat in a dogs world", PerpAssetSector.MEMECOIN, "MEW1gQWJ3nEXg2qgERiKu7FAFj79PHvQVREQUzScPP5", 8.8888888888E10),
        PerpMarketContract("MOODENG", "MOODENG-PERP", "Moo Deng", PerpAssetSector.MEMECOIN, "ED5nyyWEzpPPiWimP8vYm7sD7TD3LAt3Q3gRTWHzPJBY", 9.8997E8),
        PerpMarketContract("kPEPE", "PEPE-PERP", "Pepe (1k)", PerpAssetSector.MEMECOIN, "", 4.2069E11),
        PerpMarketContract("DOGE", "DOGE-PERP", "Dogecoin", PerpAssetSector.MEMECOIN, "", 1.48E11),
        PerpMarketContract("SPX", "SPX-PERP", "SPX6900", PerpAssetSector.MEMECOIN, "", 9.3099E8),

        // ── Top Solana + Global DeFi ──
        PerpMarketContract("JUP", "JUP-PERP", "Jupiter DeFi", PerpAssetSector.DEFI, "JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN", 2.68E9),
        PerpMarketContract("RAY", "RAY-PERP", "Raydium DeFi", PerpAssetSector.DEFI, "4k3Dyjzvzp8eMZWUXbBCjEvwSkkk59S5iCNLY3QrkX6R", 2.908E8),
        PerpMarketContract("JTO", "JTO-PERP", "Jito DeFi", PerpAssetSector.DEFI, "jtojtomepa8beP8AuQc6eXt5FriJwfFMwQx2v2f9mCL", 3E8),
        PerpMarketContract("PYTH", "PYTH-PERP", "Pyth Oracle", PerpAssetSector.DEFI, "HZ1JovNiVvGrGNiiYvEozEVgZ58xaU3RKwX8eACQBCt3", 3.625E9),
        PerpMarketContract("DRIFT", "DRIFT-PERP", "Drift Protocol", PerpAssetSector.DEFI, "DriFtupJYLTosbwoN8koMbEYSx54aFAVLddWsbksjwg7", 2.9E8),
        PerpMarketContract("KMNO", "KMNO-PERP", "Kamino Finance", PerpAssetSector.DEFI, "KMNo3nJsBXfcpJTVhZcXLW7RmTwTt4GVFE7suUBo9sS", 1.35E9),
        PerpMarketContract("HYPE", "HYPE-PERP", "Hyperliquid DeFi", PerpAssetSector.DEFI, "", 3.339E8),
        PerpMarketContract("AAVE", "AAVE-PERP", "Aave Protocol", PerpAssetSector.DEFI, "", 1.509E7),
        PerpMarketContract("UNI", "UNI-PERP", "Uniswap DeFi", PerpAssetSector.DEFI, "", 6.0048E8),
        PerpMarketContract("ENA", "ENA-PERP", "Ethena DeFi", PerpAssetSector.DEFI, "", 5.28E9),
        PerpMarketContract("PENDLE", "PENDLE-PERP", "Pendle Yield", PerpAssetSector.DEFI, "", 1.61E8),
        PerpMarketContract("ONDO", "ONDO-PERP", "Ondo RWA DeFi", PerpAssetSector.DEFI, "", 3.159E9),
        PerpMarketContract("LINK", "LINK-PERP", "Chainlink DeFi", PerpAssetSector.DEFI, "", 6.38E8)
    )

    /**
     * SOL is first, so it wins any firstOrNull match ahead of the catalog.
     */
    val ALL_PERPS_CONTRACTS: List<PerpMarketContract> =
        listOf(SOL_CONTRACT) + MEME_DEFI_PERPS_CATALOG

    fun findContract(coinOrSymbol: String): PerpMarketContract {
        // Unknown tickers fall back to SOL_CONTRACT, so this never fails. For example,
        // "$bonk-perp" becomes "BONK" and matches BONK-PERP.
        val ticker = coinOrSymbol.trim().removePrefix("$").removeSuffix("-PERP").uppercase(Locale.US)
        return ALL_PERPS_CONTRACTS.firstOrNull {
            it.coin.equals(ticker, ignoreCase = true) ||
                it.displaySymbol.removeSuffix("-PERP").equals(ticker, ignoreCase = true)
        } ?: SOL_CONTRACT
    }

    /**
     * Returns the catalogued contract when the ticker matches one; otherwise builds a dynamic
     * perp contract from the cleaned symbol.
     */
    fun findOrCreateDynamicContract(coinOrSymbol: String): PerpMarketContract {
        // Order matters: "/USDT" is stripped before "/USD", otherwise "WIF/USDT" would leave
        // "WIFT" instead of "WIF". A bare "USDT" is also removed wherever it appears.
        val raw = coinOrSymbol.trim()
            .removePrefix("$")
            .replace("-PERP", "", ignoreCase = true)
            .replace("/USDT", "", ignoreCase = true)
            .replace("/USD", "", ignoreCase = true)
            .replace("USDT", "", ignoreCase = true)
            .trim()
        if (raw.isBlank()) return SOL_CONTRACT

        // Curated catalog wins.
        ALL_PERPS_CONTRACTS.firstOrNull {
            // The last check lets a plain ticker reach a thousands contract, e.g. "PEPE" finds
            // kPEPE. removePrefix is case-sensitive, so only a lowercase "k" is dropped.
            it.coin.equals(raw, ignoreCase = true) ||
                it.displaySymbol.removeSuffix("-PERP").equals(raw, ignoreCase = true) ||
                it.coin.removePrefix("k").equals(raw, ignoreCase = true)
        }?.let { return it }

        // Dynamic path — build a contract from the cleaned symbol.
        val clean = raw.filter { it.isLetterOrDigit() }.take(14)
        // Input of only symbols, such as "$--", survives the blank check above but filters to
        // empty here.
        if (clean.isBlank()) return SOL_CONTRACT

        // Keep a "k"-prefixed (thousands) ticker as is when the rest is already upper case.
        val coin = when {
            // "kSHIB" stays "kSHIB" with base "SHIB". "kiwi" fails the upper-case test and becomes
            // "KIWI", and its capital K is then not stripped. Tickers shorter than 4 are always
            // upper-cased.
            clean.startsWith("k") && clean.length >= 4 &&
                clean.drop(1).all { it.isUpperCase() || it.isDigit() } -> clean
            else -> clean.uppercase(Locale.US)
        }
        val displayBase = coin.removePrefix("k").uppercase(Locale.US)
        // Any ticker not listed here is classed as a memecoin, which limits it to memecoin-capable
        // venues.
        val sector = when (displayBase) {
            "BTC", "ETH", "SUI", "AVAX", "ARB", "OP", "APT", "TIA", "INJ", "SEI",
            "NEAR", "MKR", "CRV", "LDO", "SNX", "GMX", "DYDX", "RUNE", "BERA",
            "TAO", "RENDER", "RNDR", "FET" -> PerpAssetSector.DEFI
            else -> PerpAssetSector.MEMECOIN
        }
        // The mint address is empty, so routing never treats a dynamic contract as Solana-native.
        return PerpMarketContract(
            coin,
            "$displayBase-PERP",
            "$displayBase Perpetual",
            sector,
            "",
            1E9
        )
    }

    fun contractsForCategory(category: PerpMarketCategory): List<PerpMarketContract> =
        when (category) {
            PerpMarketCategory.MEME_AND_DEFI_ONLY -> MEME_DEFI_PERPS_CATALOG
            PerpMarketCategory.MEMECOIN_ONLY -> MEME_DEFI_PERPS_CATALOG.filter { it.sector == PerpAssetSector.MEMECOIN }
            PerpMarketCategory.DEFI_ONLY -> MEME_DEFI_PERPS_CATALOG.filter { it.sector == PerpAssetSector.DEFI }
            PerpMarketCategory.ALL_MARKETS -> ALL_PERPS_CONTRACTS
        }

    fun formatPerpPrice(priceUsd: Double): String {
        // NaN, infinities, zero and negatives all print as "$0.00".
        if (!priceUsd.isFinite() || priceUsd <= 0) return "\$0.00"
        return when {
            priceUsd >= 100.0 -> String.format(Locale.US, "$%.2f", priceUsd)
            priceUsd >= 1.0 -> String.format(Locale.US, "$%.3f", priceUsd)
            priceUsd >= 0.01 -> String.format(Locale.US, "$%.4f", priceUsd)
            // For example, 0.00012345 prints as "$0.000123".
            priceUsd >= 0.0001 -> String.format(Locale.US, "$%.6f", priceUsd)
            else -> String.format(Locale.US, "$%.8f", priceUsd)
        }
    }

    fun resolveBestVenueForContract(
        contract: PerpMarketContract,
        config: SolPerpConfig,
        preferLowestFee: Boolean = false
    ): PerpsVenue {
        // An empty enabled set means the default meme/DeFi venues are used.
        val enabled = config.enabledMemeDefiVenues.ifEmpty { PerpsVenue.memeDefiSupportedVenues() }
        val compatible = enabled.filter { venue ->
            when (contract.sector) {
                PerpAssetSector.MEMECOIN -> venue.supportsMemecoinPerps
                PerpAssetSector.DEFI -> venue.supportsDefiPerps
                PerpAssetSector.SOL_CORE -> true
            }
        }.ifEmpty {
            // This fallback only filters on memecoin support, so a DEFI contract can land on a
            // venue without DEFI support. For a memecoin it can still be empty.
            PerpsVenue.entries.filter { venue ->
                if (contract.sector == PerpAssetSector.MEMECOIN) venue.supportsMemecoinPerps else true
            }
        }
        if (!config.autoRouteAllMemeVenues) {
            // Without auto-routing, the configured venue is kept when compatible, else the
            // cheapest. If the list is empty, the configured venue is returned anyway.
            return if (config.venue in compatible) config.venue else compatible.minByOrNull { it.feeBps } ?: config.venue
        }
        if (preferLowestFee) {
            return compatible.minByOrNull { it.feeBps } ?: config.venue
        }
        // SOL_CONTRACT has a mint but is excluded, so only catalogued meme and DeFi tokens with a
        // mint count as Solana-native.
        val isSolanaNative = contract.solanaMintAddress.isNotBlank() &&
            contract.sector != PerpAssetSector.SOL_CORE
        return compatible.sortedWith(
            compareBy<PerpsVenue> { venue ->
                when {
                    isSolanaNative && venue.isSolanaNative -> 0
                    // For contracts that are not Solana-native, every venue ranks 0, so only the
                    // configured venue and then fee decide.
                    isSolanaNative -> 1
                    else -> 0
                }
            }.thenBy { if (it == config.venue) 0 else 1 }
                .thenBy { it.feeBps }
        ).firstOrNull() ?: config.venue
    }

    fun computeEmaSeries(values: List<Double>, period: Int): List<Double> {
        if (values.isEmpty() || period <= 0) return emptyList()
        // With period 9, k = 2 / 10 = 0.2.
        val k = 2.0 / (period + 1.0)
        val out = ArrayList<Double>(values.size)
        // The series is seeded with the first value, not an average, so the output has the same
        // length as the input.
        var ema = values.first()
        out.add(ema)
        for (i in 1 until values.size) {
            ema = (values[i] * k) + (ema * (1.0 - k))
            out.add(ema)
        }
        return out
    }

    /**
     * Returns 0.0 for empty input or a non-positive period, the same as a true zero average.
     */
    fun computeEma(values: List<Double>, period: Int): Double =
        computeEmaSeries(values, period).lastOrNull() ?: 0.0

}
