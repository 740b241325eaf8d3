/*
 * Carries one generated ticker idea with its ticker, name, chain, viral score, news driver, meme
 * hook and launch playbook. It also holds verification fields whose defaults mark it uncreated,
 * and an optional matched MemecoinMarketItem that starts null.
 */
package com.example.data.model

data class GeneratedTickerConcept(
    val ticker: String,
    val name: String,
    val chainSuggestion: String,
    val viralScore: Int,
    val newsCatalyst: String,     // The news / trend driver
    val memeHook: String,
    val launchPlaybook: String,
    // ── Uncreated & Live-Ripe Verification Metadata ──────────────────────────────
    val targetLaunchMcap: String = "$30K-$150K LP -> $5M+ Target",
    val peakTiming: String = "Launch Now • Active Meta",
    val tags: List<String> = emptyList(),
    val originalityNote: String = "Verified brand-new ticker & uncreated narrative angle",
    val isVerifiedUncreated: Boolean = true,
    val matchedToken: MemecoinMarketItem? = null
)
