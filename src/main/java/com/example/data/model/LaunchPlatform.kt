/*
 * Describes each supported launchpad as an enum constant holding its fee in basis points, SOL
 * creation rent, minimum dev buy, chain name and display text. Derived members add rent and dev
 * buy into a minimum deploy cost and convert SOL amounts to USD at a given price, and the
 * companion returns every constant sorted by rank.
 */
package com.example.data.model

/**
 * Supported launchpads on Solana, BNB Chain and Base.
 * feeBps: trading fee in basis points (50 bps = 0.5%, 100 bps = 1.0%).
 */
enum class LaunchPlatform(
    val rank: Int,
    val id: String,
    val displayName: String,
    val pumpPortalPoolParam: String,
    val feeBps: Int,
    val feeSummary: String,
    val creationRentSol: Double,
    val minDevSnipeSol: Double,
    val apiEndpointSummary: String,
    val feeEdgeNote: String,
    val chainName: String = "Solana"
) {
    /**
     * pumpPortalPoolParam is "auto" here and for the two non-Solana constants, while the other
     * constants pass their own pool id.
     */
    METEORA_DBC(
        rank = 1,
        id = "meteora-dbc",
        displayName = "Meteora DBC (Rank #1 Fee)",
        pumpPortalPoolParam = "auto",
        feeBps = 25,
        feeSummary = "0.25% Dynamic LP",
        creationRentSol = 0.015,
        minDevSnipeSol = 0.008,
        apiEndpointSummary = "PumpPortal + Meteora DBC API (Auto-Included)",
        feeEdgeNote = "Lowest ongoing trading fee (0.25%) + lowest pool rent (0.015 SOL)"
    ),
    LETSBONK_FUN(
        rank = 2,
        id = "bonk",
        displayName = "LetsBonk.fun (LaunchLab)",
        pumpPortalPoolParam = "bonk",
        feeBps = 35,
        feeSummary = "0.35% + Creator Share",
        creationRentSol = 0.018,
        minDevSnipeSol = 0.010,
        apiEndpointSummary = "PumpPortal + Raydium LaunchLab API (Auto-Included)",
        feeEdgeNote = "Shared creator swap rebates + native BONK ecosystem discovery"
    ),
    MOONSHOT(
        rank = 3,
        id = "moonshot",
        displayName = "Moonshot (DexScreener)",
        pumpPortalPoolParam = "moonshot",
        feeBps = 50,
        feeSummary = "0.50% Curve Fee",
        creationRentSol = 0.020,
        minDevSnipeSol = 0.010,
        apiEndpointSummary = "PumpPortal + Moonshot / DexScreener Sync (Auto-Included)",
        feeEdgeNote = "Instant DexScreener badge sync + audited flat curve fees"
    ),
    PUMP_FUN(
        rank = 4,
        id = "pump",
        displayName = "Pump.fun Bonding Curve",
        pumpPortalPoolParam = "pump",
        feeBps = 100,
        feeSummary = "1.00% Bonding Fee",
        creationRentSol = 0.020,
        minDevSnipeSol = 0.010,
        apiEndpointSummary = "PumpPortal Lightning + Pump IPFS API (Auto-Included)",
        feeEdgeNote = "Deepest retail volume flow & instant KOTH / PumpSwap migration"
    ),
    RAYDIUM_AMM(
        rank = 5,
        id = "raydium",
        displayName = "Raydium LaunchLab AMM",
        pumpPortalPoolParam = "raydium",
        feeBps = 25,
        feeSummary = "0.25% AMM Pool",
        creationRentSol = 0.050,
        minDevSnipeSol = 0.020,
        apiEndpointSummary = "PumpPortal + Raydium v3 CPMM API (Auto-Included)",
        feeEdgeNote = "0.25% AMM swaps, slightly higher initial liquidity seed (0.050 SOL)"
    ),
    /**
     * FOUR_MEME_BNB and BASE_CLANKER are the only constants that override chainName; the other
     * five keep the "Solana" default.
     */
    FOUR_MEME_BNB(
        rank = 6,
        id = "four-meme-bsc",
        displayName = "Four.meme BNB Chain (Pay SOL)",
        pumpPortalPoolParam = "auto",
        feeBps = 30,
        feeSummary = "0.30% BSC / Pay SOL",
        creationRentSol = 0.006,
        minDevSnipeSol = 0.008,
        apiEndpointSummary = "Four.meme BSC + PancakeSwap v3 + LI.FI SOL Bridge (Auto-Included)",
        feeEdgeNote = "BNB Smart Chain viral memecoin launchpad funded seamlessly with SOL",
        chainName = "BNB Chain"
    ),
    BASE_CLANKER(
        rank = 7,
        id = "base",
        displayName = "Base Clanker L2 (Pay SOL)",
        pumpPortalPoolParam = "auto",
        feeBps = 30,
        feeSummary = "0.30% Base V4 / Pay SOL",
        creationRentSol = 0.005,
        minDevSnipeSol = 0.005,
        apiEndpointSummary = "Clanker v3 + Base Aerodrome/Uniswap + LI.FI SOL Bridge (Auto-Included)",
        feeEdgeNote = "Sub-dollar Base L2 gas option funded directly with SOL",
        chainName = "Base"
    );

    /**
     * The minimum SOL to launch is the creation rent plus the dev buy, so PUMP_FUN gives 0.020 +
     * 0.010 = 0.030 SOL, and the Double sum may carry rounding error.
     */
    val totalMinDeploySol: Double
        get() = creationRentSol + minDevSnipeSol

    fun minTotalUsd(solPriceUsd: Double): Double {
        // Any price at or below 1.0, including 0, a negative value or NaN, falls back to 185.0 USD
        // per SOL; PUMP_FUN at 200 gives 0.030 × 200 = 6.0, and at 0 it gives 0.030 × 185 = 5.55.
        return totalMinDeploySol * (if (solPriceUsd > 1.0) solPriceUsd else 185.0)
    }

    fun minSnipeUsd(solPriceUsd: Double): Double {
        // This uses the same price fallback as minTotalUsd but covers the dev buy alone, so
        // BASE_CLANKER at price 0 gives 0.005 × 185 = 0.925 USD.
        return minDevSnipeSol * (if (solPriceUsd > 1.0) solPriceUsd else 185.0)
    }

    companion object {
        fun rankedByFeeEfficiency(): List<LaunchPlatform> {
            // Entries are sorted by rank, and feeBps only breaks ties. Ranks are the distinct
            // values 1 to 7 in declaration order, so the result matches entries order and a lower
            // fee never moves an entry forward: RAYDIUM_AMM at 25 bps still follows MOONSHOT at 50
            // bps.
            return entries.sortedWith(compareBy({ it.rank }, { it.feeBps }))
        }
    }
}
