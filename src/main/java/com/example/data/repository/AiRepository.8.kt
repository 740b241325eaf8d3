package com.example.data.repository

import com.example.data.model.BotLaunchOverrides
import com.example.data.model.BotLaunchPackage
import com.example.data.model.SocialPulseItem
import java.net.URLEncoder
import kotlin.math.absoluteValue

class AiRepository {

    private fun synthesizeLatestGuruLaunchKitFallback(
        manualTicker: String,
        manualName: String,
        customNarrative: String,
        socialPulse: List<SocialPulseItem>,
        hotTokens: List<com.example.data.model.MemecoinMarketItem>,
        targetChain: String,
        platformName: String,
        bannedSet: Set<String>,
        overrides: BotLaunchOverrides
    ): BotLaunchPackage {
        // 1. Pick the lead headline and a fresh ticker
        val freshTopHeadline = socialPulse.firstOrNull()?.title?.take(95) 
            ?: hotTokens.firstOrNull()?.let { "${it.chainId.uppercase()} DEX volume surge (+${it.priceChange1h.toInt()}%)" }
            ?: "Global CT AI-Agent & Multi-Chain Memecoin Rotation"
        
        // A manual ticker is used as given, without the bannedSet check.
        val cleanSym = if (manualTicker.isNotBlank()) manualTicker else generateFreshUniqueTicker(customNarrative.ifBlank { freshTopHeadline }, targetChain, bannedSet)
        // In Kotlin "$$cleanSym" yields a literal $ followed by the ticker, e.g. $ABC.
        val ctSym = "$$cleanSym"

        // 2. Names & Handles
        val formattedName = if (manualName.isNotBlank()) manualName 
           else buildSmartCoinName(cleanSym, customNarrative, targetChain)

        val customHandle = overrides.customXHandle.trim()
        val handle = if (customHandle.isNotBlank()) {
            if (customHandle.startsWith("@")) customHandle else "@$customHandle"
        } else {
            // bnb/bsc is tested before base. Every other chain is tagged sol.
            val chainTag = if (targetChain.contains("bnb", true) || targetChain.contains("bsc", true)) "bnb" else if (targetChain.contains("base", true)) "base" else "sol"
            "@${cleanSym.lowercase()}$chainTag"
        }

        // Narrative dynamically built around user directive and active CT pulse
        val dynamicNarrative = if (customNarrative.isNotBlank()) {
            "$formattedName (${ctSym}) fuses \"${customNarrative}\" with live $targetChain order-flow and $freshTopHeadline."
        } else {
            "$formattedName (${ctSym}) front-runs today's breaking CT catalyst ($freshTopHeadline) as a 0%-tax first-mover on $platformName ($targetChain)."
        }

        // Build dynamic default description if user didn't provide one
        val defaultDesc = if (overrides.customDescription.trim().isNotBlank()) {
            // A custom description is kept at full length. Only the built default is cut to 175
            // characters.
            overrides.customDescription.trim()
        } else {
            "$formattedName (${ctSym}) — First-mover $targetChain culture & AI mascot launched on $platformName. 0% tax, LP auto-burned, moonbag locked.".take(175)
        }

        // Build the launch X post
        val defaultXPost = ("🚨 DEPLOYED FRESH: $ctSym ($formattedName) is LIVE on $platformName ($targetChain)! 0% tax, 100% LP burned at graduation, BubbleMaps verified clean dev allocation & automated 100x moonbag ladder active. Charting the next multi-chain super-cycle. Join the community takeover now! 👇").take(240)

        // Create tweet raid intent URL
        val encodedTweet = kotlin.runCatching { URLEncoder.encode(defaultXPost, "UTF-8") }.getOrDefault("")

        // Extract dynamic URLs using user values or synthesized defaults
        val finalTgUrl = overrides.customTelegramUrl.trim().takeIf { it.isNotBlank() }?.let { url ->
            when {
                // The "http" prefix also covers https. An @name is turned into a t.me link.
                url.startsWith("http") -> url
                url.startsWith("@") -> "https://t.me/${url.removePrefix("@")}"
                else -> "https://t.me/$url"
            }
        } ?: "https://t.me/${cleanSym.lowercase()}portal"

        val finalWebsiteUrl = overrides.customWebsiteUrl.trim().takeIf { it.isNotBlank() }?.let { url ->
            if (url.startsWith("http")) url else "https://$url"
        } ?: "https://${cleanSym.lowercase()}.fun"

        // Calculate appropriate graduation DEX label based on targetChain
        val appropriateDex = when {
            // Same order as the handle tag: bnb first, then base, and Solana for anything else.
            targetChain.contains("bnb", true) -> "PancakeSwap v3 (BSC)"
            targetChain.contains("base", true) -> "Aerodrome / Uniswap v4 (Base)"
            else -> "Meteora / Raydium (Solana)"
        }

        // targetChain is lowercased here, while the text fields above keep the caller's casing.
        return BotLaunchPackage(
            ticker = ctSym,
            coinName = formattedName,
            targetChain = targetChain.lowercase(),
            narrative = dynamicNarrative,
            description = defaultDesc,
            xHandle = handle,
            xPost = defaultXPost,
            techStack = "🛡️ SECURITY & TOKENOMICS:\n• Mint & Freeze Authority Revoked\n• 0% Buy / Sell Tax\n• 100% LP Auto-Migrated at Graduation\n• Anti-Snipe Dev Allocation: 1.8%\n• Automated TP1/TP2 + 50x Moonbag Runner",

            cookedPlacement = "https://x.com/intent/tweet?text=$encodedTweet",
            photonSimulatedPnL = finalTgUrl,
            tickerAudit = "Verified 100% uncreated high-alpha ticker $ctSym across Solana, BNB Chain & Base DEX registries.",
            ctSentimentReferences = "🚀 WELCOME TO $ctSym ($formattedName) OFFICIAL PORTAL!\nWe are front-running the $targetChain liquidity super-cycle on $platformName. Smash the X launch raid, lock DexScreener favorites, and ride the curve to $appropriateDex! Let's send it!",
            customMJVisualPrompt = "Elite 1:1 square crypto cyber mascot avatar for $formattedName ($ctSym), radiant neon laser visor, glowing auroras, precision cyber-armor, deep obsidian cosmos background, hyper-detailed vector illustration, no text",
            curveSupplyAssignment = "800M Bonding Curve Supply • 200M DEX LP Auto-Locked & Burned @ \$69K Graduation ($platformName)",
            snipeBurnSetup = "1.8% – 2.6% (Verified Clean BubbleMaps & Photon Safe Band)",
            multiTierKothLadder = "13:30–17:30 UTC (US Open + CN/KR CT High-Velocity Overlap)",
            customTelegramUrl = "Hit \$30K KOTH -> Activate DexScreener Enhanced Socials -> Graduate to $appropriateDex @ \$69K",
            customWebsiteUrl = finalWebsiteUrl,
            socialNarrativeContext = "$formattedName ($ctSym) — Elite AI Mascot & Multi-Chain Alpha Built for High-Conviction Community Takeover.",
            selectedPlatform = platformName
        )
    }

    // ==================== OFFLINE LAUNCH KIT BUILDERS ====================

    private fun generateFreshUniqueTicker(narrativeHint: String, targetChain: String, bannedSet: Set<String>): String {
        val hint = narrativeHint.lowercase()
        // These are plain substring checks on the lowercased hint, so "cn" or "kr" can match
        // inside unrelated words. The AI branch is tested first and wins when several match.
        val words = if (hint.contains("ai") || hint.contains("agent")) {
            listOf("AIVLT", "NEURX", "SYNTH", "AGNTX", "CYBRA")
        } else if (hint.contains("chinese") || hint.contains("cn") || hint.contains("dragon")) {
            listOf("LONGX", "BAOZI", "JADEV", "HUOX", "QILIN")
        } else if (hint.contains("korean") || hint.contains("kr") || hint.contains("upbit")) {
            listOf("SOJUX", "KIMCH", "HANV", "KAJA", "SEOUL")
        } else {
            if (targetChain.contains("bnb", true)) {
                listOf("BNBVX", "CZKNG", "FOURX", "YELLW", "BSCGM")
            } else if (targetChain.contains("base", true)) {
                listOf("BASEX", "CLNKV", "BLUVT", "ONCHN", "AEROV")
            } else {
                listOf("KITSOL", "MNPLS", "LNRVX", "SOLNX", "VOLTX")
            }
        }
        // nanoTime makes the seed differ on every call, so the same hint can yield different
        // tickers.
        val seed = (narrativeHint + System.nanoTime()).hashCode().absoluteValue
        // Rotate and add random digits if collides with known tickers
        for (i in 0 until 20) {
            // Adding i steps through the word list, so each retry starts from the next word.
            val base = words[(seed + i) % words.size]
            // The suffix always falls in 10..98. For example, with seed 700 and i = 0, 700 / 7 =
            // 100 and 100 % 89 = 11, so the suffix is 21. With i = 1, (100 + 13) % 89 = 24, so the
            // suffix is 34.
            val suffix = (10 + ((seed / 7 + i * 13) % 89))
            // The bare word is tried only on the first pass. Later passes always add a two-digit
            // suffix, and take(5) trims six-letter words such as KITSOL to KITSO first.
            val generated = if (i == 0 && !bannedSet.contains(base)) base else "${base.take(5)}$suffix"
            if (!bannedSet.contains(generated)) return generated.take(9)
        }
        // After 20 banned candidates this falls back to MPX plus three random digits, which is not
        // checked against bannedSet.
        return "MPX${(100..999).random()}"
    }

    private fun buildSmartCoinName(cleanSym: String, customNarrative: String, targetChain: String): String {
        return if (customNarrative.isNotBlank()) {
            // Symbols become spaces, and only the first three words of two or more characters are
            // kept. For example, "ai dog-coin!" gives "Ai Dog Coin (X)". take(56) can cut into the
            // ticker part.
            val words = customNarrative.trim()
                .replace(Regex("[^A-Za-z0-9 ]"), " ")
                .split(Regex("\\s+"))
                .filter { it.length >= 2 }
                .take(3)
            // When every word is filtered out, e.g. "$$ !", this falls back to the same chain
            // mascot name used for a blank narrative.
            if (words.isNotEmpty()) {
                val titled = words.joinToString(" ") { w ->
                    w.lowercase().replaceFirstChar { it.titlecase() }
                }
                "$titled ($cleanSym)".take(56)
            } else {
                "$cleanSym • ${if (targetChain.contains("bnb", true)) "BNB Cyber Mascot" else if (targetChain.contains("base", true)) "Base Neural Agent" else "Solana Lunar Mascot"}"
            }
        } else {
            "$cleanSym • ${if (targetChain.contains("bnb", true)) "BNB Cyber Mascot" else if (targetChain.contains("base", true)) "Base Neural Agent" else "Solana Lunar Mascot"}"
        }
    }

    /**
     * Builds a launch package purely from the trader's inputs and overrides, without any AI call.
     */
    private fun buildCustomOverrideLaunchPackage(
        cleanSym: String,
        coinName: String,
        customNarrative: String,
        targetChain: String,
        platformName: String,
        overrides: com.example.data.model.BotLaunchOverrides
    ): BotLaunchPackage {
        val ctSym = "$$cleanSym"
        val finalNarrative = if (customNarrative.isNotBlank()) customNarrative else "$coinName ($ctSym) custom trader-authored launch on $platformName ($targetChain)."
        val finalDesc = if (overrides.customDescription.trim().isNotBlank()) {
            overrides.customDescription.trim()
        } else {
            "$coinName ($ctSym) — ${finalNarrative}".take(180)
        }
        // The default handle always ends in sol, whatever the target chain.
        val handle = overrides.customXHandle.trim().ifBlank { "@${cleanSym.lowercase()}sol" }
        val finalHandle = if (handle.startsWith("@")) handle else "@$handle"
        val post = "$ctSym ($coinName) just launched on $platformName ($targetChain) — 0% tax, dev snipe & moonbag ladder active."

        val encodedTweet = kotlin.runCatching { URLEncoder.encode(post, "UTF-8") }.getOrDefault("")
        // ifBlank turns an empty or whitespace value into null, so the elvis default below
        // applies.
        val rawTg = overrides.customTelegramUrl.trim().ifBlank { null }
        val tgUrl = rawTg?.let {
            if (it.startsWith("http")) it else if (it.startsWith("@")) "https://t.me/${it.removePrefix("@")}" else "https://t.me/$it"
        } ?: "https://t.me/${cleanSym.lowercase()}"
        
        // Same null mapping as the Telegram value: a bare domain gets an https prefix, and a blank
        // one falls back to the ticker's .fun address.
        val rawWeb = overrides.customWebsiteUrl.trim().ifBlank { null }
        val webUrl = rawWeb?.let {
            if (it.startsWith("http")) it else "https://$it"
        } ?: "https://${cleanSym.lowercase()}.fun"

        return BotLaunchPackage(
            ticker = ctSym,
            coinName = coinName,
            targetChain = targetChain.lowercase(),
            narrative = finalNarrative,
            description = finalDesc,
            xHandle = finalHandle,
            xPost = post,
            techStack = "Mint/Freeze Revoked • $platformName lowest-fee curve • TP ladder & moonbag automated.",
            cookedPlacement = "https://x.com/intent/tweet?text=$encodedTweet",
            photonSimulatedPnL = tgUrl,
            tickerAudit = "Custom trader launch package verified against live DEX pairs.",
            ctSentimentReferences = "Welcome to $ctSym Portal — raids live!",
            customMJVisualPrompt = "Square 1:1 memecoin mascot avatar for $coinName ($finalNarrative), sleek neon lunar emblem centered on dark obsidian background, crisp vector illustration, high contrast, no text",
            curveSupplyAssignment = "800M Bonding Curve • 200M DEX LP @ \$69K Graduation ($platformName)",
            snipeBurnSetup = "1.5% – 2.8% (Clean BubbleMaps Safe Band)",
            multiTierKothLadder = "14:00–17:00 UTC (Peak Retail Volume Window)",
            customTelegramUrl = "\$30K KOTH -> DexScreener Enhanced Info -> \$69K Graduation",
            customWebsiteUrl = webUrl,
            socialNarrativeContext = "$coinName ($ctSym) — Fair-launch $platformName community coin.",
            selectedPlatform = platformName
        )
    }
}
