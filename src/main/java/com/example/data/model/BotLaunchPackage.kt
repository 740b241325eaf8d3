package com.example.data.model

import android.graphics.Bitmap

/**
 * Holds everything for one token launch. Text fields without defaults must be supplied each time,
 * while the supply, curve, allocation and timing fields are preset display strings, not computed
 * numbers. logoBitmap and logoError both default to null, so a package may carry neither;
 * variationSeed defaults to 0.
 */
data class BotLaunchPackage(
    val ticker: String,
    val name: String,
    val chain: String = "solana",
    val narrativeThesis: String,
    
    // Viral hooks
    val tokenDescription: String,  // The meme hook / description
    val xHandle: String,           // Official X handle
    val xLaunchPost: String,       // X launch post
    val xThreadReply: String,      // First reply in the X thread
    val xComposeUrl: String,       // Deep-link to compose the X post
    val telegramUrl: String,       // Telegram community link
    val telegramRaidMsg: String,   // Telegram intro message
    val websiteUrl: String,        // Landing page URL
    val imagePrompt: String,       // Image generation prompt
    val originalityProof: String,
    
    // Launch configurations & metrics
    val tokenSupply: String = "1,000,000,000 (1B Fixed Supply • 0% Tax)",
    val bondingCurvePlan: String = "800M Curve Supply • 200M DEX LP @ $69K Graduation",
    val recommendedDevAllocationPct: String = "1.8% – 2.9% (Clean BubbleMaps Safe Band)",
    val peakLaunchWindow: String = "14:00–17:00 UTC (US/EU + Asia Rotation Window)",
    val kothMilestonePlan: String = "$30K KOTH -> DexScreener Enhanced -> $69K Raydium Migration",
    val securityChecklist: List<String> = listOf(
        "Mint Authority: Revoked (0% inflation)",
        "Freeze Authority: Revoked (Safe swaps)",
        "LP Tokens: 100% Auto-Burned on Graduation",
        "Deployer: Fresh Per-Ticker Encrypted Keypair"
    ),
    
    val websiteTagline: String = "First-mover culture meta with locked moonbag tokenomics.",
    val platformName: String = LaunchPlatform.METEORA_DBC.displayName,
    val logoSource: String = "Gemini Nano Banana 2.1",
    val logoBitmap: Bitmap? = null,
    val logoError: String? = null,
    val variationSeed: Int = 0
)
