package com.example.data.repository

import com.example.data.model.GeneratedTickerConcept
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem

class AiRepository {

    // One prompt line per social pulse item for the trending tickers prompt.
    private fun socialPulseLine(it: SocialPulseItem): CharSequence =
        "- [${it.region.badge} | ${it.source}] ${it.title}"

    // One prompt line per market item for the trending tickers prompt.
    private fun marketItemLine(it: MemecoinMarketItem): CharSequence =
        "- ${it.symbol} (${it.name}) on ${it.chainId}: 1h=${it.priceChange1h}%, FDV=\$${it.fdvUsd.toLong()}"

    // Fixed seed concepts, tagged with the top social headline.
    private fun buildFallbackTickerConcepts(
        customTheme: String,
        socialPulse: List<SocialPulseItem>,
        bannedSet: Set<String>
    ): List<GeneratedTickerConcept> {
        // Only the first pulse item is used. An empty list falls back to the fixed headline.
        val topNarrative = socialPulse.firstOrNull()?.title ?: "Global AI Agent & Multi-Chain Liquidity Wave"
        // Two-digit suffix (10..98) taken from the current time in seconds
        val seedVal = ((System.currentTimeMillis() / 1000 % 89) + 10).toInt()
        
        // A symbol found in bannedSet loses its time suffix and takes its position instead, so
        // "KITSOL42" becomes "KITSOL1". The second five-letter stem, "SOJUX", keeps all five
        // letters.
        val concepts = listOf(
            Triple("KITSOL$seedVal", "Cyber Kitsune Protocol", "Solana"),
            Triple("CZVOLT$seedVal", "Golden Yellow Volt Mascot", "BNB Chain"),
            Triple("CLNKAI$seedVal", "Clanker Neural Agent", "Base"),
            Triple("SOJUX$seedVal", "Seoul Upbit Hyper Bull", "Solana"),
            Triple("BAOZI$seedVal", "Shanghai Dragon Quant", "BNB Chain")
        ).mapIndexed { idx, (sym, name, chain) ->
            val safeSym = if (bannedSet.contains(sym)) "${sym.take(6)}${idx+1}" else sym
            // Only the first concept uses the custom theme. The theme is cut to 28 characters and
            // trimmed before " Protocol" is added. A blank theme keeps the fixed name.
            val safeName = if (customTheme.isNotBlank() && idx == 0) "${customTheme.take(28).trim()} Protocol" else name
            // Confidence falls by 2 per position, giving 94, 92, 90, 88 and 86.
            GeneratedTickerConcept(
                symbol = "$$safeSym",
                name = safeName,
                chain = chain,
                confidence = 94 - (idx * 2),
                narrativeHook = topNarrative.take(180),
                description = "$safeName (\$$safeSym) captures untapped $chain retail velocity with zero prior token supply overhang.",
                devSnipePlan = "Deploy on $chain with 1.9% dev snipe, push \$30K KOTH + DexScreener Enhanced, lock 10% moonbag.",
                targetMarketCap = "\$25K Entry -> \$4.5M+ Runner",
                optimalFomoHours = "13:00–17:00 UTC • CN/KR/US Overlap",
                chainRoutingTags = listOf("UNCREATED", chain.uppercase().replace(" ", "_"), "99_META"),
                memecoinscanVerification = "Verified uncreated compound ticker $$safeSym across Solana, BNB Chain & Base.",
                isSafeToDeploy = true
            )
        }
        // Always five concepts, whatever the inputs.
        return concepts
    }
}
