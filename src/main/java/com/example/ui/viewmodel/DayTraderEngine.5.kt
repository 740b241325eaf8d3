package com.example.ui.viewmodel

import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.MemecoinMarketItem

object DayTraderEngine {

    private val stopWordsSet = setOf("the", "official", "coin", "token", "meme", "solana", "", "base", "chain", "swap", "protocol", "network")

    private fun extractNormalizedNameCore(name: String): String {
        return name.lowercase()
            .replace(Regex(""), " ")
            .split(Regex("")).map { it.trim() }
            .filter { it.length >= 3 && it !in stopWordsSet }
            .take(3).joinToString("_")
    }

    private fun extractAssetAndBioKeys(token: MemecoinMarketItem): List<String> {
        val keys = mutableListOf<String>()
        val rawIcon = token.iconUrl?.trim()?.lowercase() ?: ""
        if (rawIcon.length >= 12) {
            val iconFilename = rawIcon.substringAfterLast('/').substringBefore('?').trim()
            if (iconFilename.length >= 8 && !iconFilename.startsWith("image.") && !iconFilename.startsWith("logo.")) {
                keys.add("icon:$iconFilename")
            } else {
                keys.add("icon_hash:${Integer.toHexString(rawIcon.hashCode())}")
            }
        }
        val rawDesc = (token.description ?: "").lowercase().replace(Regex(""), " ").replace(Regex(""), " ").trim()
        if (rawDesc.length >= 18) {
            keys.add("desc:${Integer.toHexString(rawDesc.take(96).hashCode())}")
        }
        return keys
    }

    fun extractSymbolRootStem(symbol: String): String {
        val cleanSym = symbol.trim().removePrefix("$").uppercase().replace(Regex(""), "")
        val noNums = cleanSym.replace(Regex("[0-9]"), "")
        val commonPrefixes = listOf("THE", "OFFICIAL", "SUPER", "BABY", "MINI", "REAL", "NEW", "MEGA", "DARK", "KING")
        val commonSuffixes = listOf("", "", "", "", "", "", "", "", "", "", "", "")
        
        var stem = noNums
        for (pre in commonPrefixes) {
            if (stem.startsWith(pre) && stem.removePrefix(pre).length >= 4 && !commonSuffixes.contains(stem.removePrefix(pre))) {
                stem = stem.removePrefix(pre)
                break
            }
        }
        for (suf in commonSuffixes) {
            if (stem.endsWith(suf) && stem.removeSuffix(suf).length >= 4 && !commonPrefixes.contains(stem.removeSuffix(suf))) {
                stem = stem.removeSuffix(suf)
                break
            }
        }
        if (stem.length < 3) {
            stem = cleanSym.take(5).ifBlank { "MEME" }
        }
        return stem
    }

    fun buildDeploymentStructureKey(token: MemecoinMarketItem): String {
        val chain = token.chainId.trim().lowercase().ifBlank { "solana" }
        val dex = token.dexId.trim().lowercase().ifBlank { "dex" }
        val mc = maxOf(token.marketCapUsd, token.fdvUsd)
        val lpRatioPercent = if (mc > 0.0) ((token.liquidityUsd / mc) * 100.0).toInt() else 0
        val turnover5m = if (token.liquidityUsd > 0.0) (token.volume5m / token.liquidityUsd).toInt() else 0

        val archetypeKey = when {
            !hasGenuineTokenPhoto(token) -> "no_photo_clone"
            token.sells5m < 2 -> "zero_sell_trap"
            token.buys5m > token.sells5m * 4 && token.priceChange5m > 30.0 -> "bundled_sniper"
            turnover5m > 3 -> "wash_loop"
            mc >= 80_000.0 && lpRatioPercent < 4 -> "paper_mc_trap"
            token.sells5m > token.buys5m -> "dev_dump_wall"
            else -> "micro_fast_deploy"
        }
        
        val capBucket = when {
            mc < 80_000.0 -> ""
            mc < 350_000.0 -> "cap_80k_350k"
            mc < 1_500_000.0 -> "cap_350k_1m5"
            else -> "cap_1m5_plus"
        }
        
        val liqBucket = when {
            token.liquidityUsd < 10_000.0 -> ""
            token.liquidityUsd < 35_000.0 -> ""
            token.liquidityUsd < 90_000.0 -> ""
            else -> ""
        }
        
        return "$chain|$dex|$archetypeKey|$capBucket|$liqBucket"
    }

    fun traceDeploymentPattern(token: MemecoinMarketItem): String {
        val chain = token.chainId.trim().lowercase().ifBlank { "solana" }
        val dex = token.dexId.trim().lowercase().ifBlank { "dex" }
        val mc = maxOf(token.marketCapUsd, token.fdvUsd)
        val lpRatioPercent = if (mc > 0.0) ((token.liquidityUsd / mc) * 100.0).toInt() else 0
        val turnover5m = if (token.liquidityUsd > 0.0) (token.volume5m / token.liquidityUsd).toInt() else 0

        val deployArchetype = when {
            !hasGenuineTokenPhoto(token) -> "No Genuine Photo / Placeholder Design"
            token.sells5m < 2 -> "Zero-Sell Trap / Honeypot Structure"
            token.buys5m > token.sells5m * 4 && token.priceChange5m > 30.0 -> "Fast Sniper-Bundle Launch"
            turnover5m > 3 -> "High-Turnover Wash Loop"
            mc >= 80_000.0 && lpRatioPercent < 4 -> "Paper-MC / Thin-LP Trap ($lpRatioPercent" + ""
            token.sells5m > token.buys5m -> "Stealth Dev Sell-Wall Distribution"
            else -> "Low-Cap Fast-Deploy"
        }

        return deployArchetype + "" + chain + " (" + dex + "" + lpRatioPercent + "% LP \u2022 turnover " + turnover5m + ""
    }

    private fun normalizeDevSpecificSocialLink(raw: String): String? {
        val trimmed = raw.trim().lowercase()
        val clean = trimmed.removePrefix("https://").removePrefix("http://").removePrefix("").substringBefore('?').substringBefore('#').trimEnd(*charArrayOf())
        if (clean.length < 10) return null

        val host = clean.substringBefore('/')
        val path = clean.substringAfter('/', "")

        // Generic domains that are shared by too many unrelated tokens.
        val genericPlatformHosts = setOf(
            "", "four.meme", "", "letsbonk.fun", "moonshot.money",
            "dexscreener.com", "dextools.io", "geckoterminal.com", "birdeye.so", "",
            "axiom.trade", "phantom.app", "solscan.io", "bscscan.com", "basescan.org", "etherscan.io", "raydium.io",
            "", "uniswap.org", "pancakeswap.finance", "aerodrome.finance", "clanker.world", "virtuals.io"
        )

        if (host in genericPlatformHosts || genericPlatformHosts.any { host.endsWith(".$it") }) {
            // Links on generic platforms are not tied to one developer
            return null
        }

        val uniqueSocialRoots = setOf("", "twitter.com", "", "telegram.me", "discord.gg", "discord.com")
        if (host in uniqueSocialRoots) {
            val username = path.trim(*charArrayOf())
            if (username.length >= 3 && username !in setOf("home", "search", "explore", "intent", "share", "invite")) {
                return "$host/$username"
            }
            return null
        }

        // Any other custom domain is treated as a developer-specific asset
        return clean
    }

    fun createBlacklistedDevProfile(token: MemecoinMarketItem, reason: String = "User Manual Blacklist"): BlacklistedDevProfile {
        val devSig = traceDevDeployerSignature(token)
        val stem = extractSymbolRootStem(token.symbol)
        val pattern = traceDeploymentPattern(token)
        val deployStruct = buildDeploymentStructureKey(token)
        val nameCore = extractNormalizedNameCore(token.name)
        val caCluster = extractContractClusterKey(token)

        val relatedKeys = mutableListOf<String>()
        relatedKeys.add("stem:$stem")
        relatedKeys.add("dev:$devSig")
        relatedKeys.add("chain_dex:${token.chainId.lowercase()}:${token.dexId.lowercase()}")
        relatedKeys.add("deploy_struct:$deployStruct")
        relatedKeys.add("ca_cluster:$caCluster")
        if (nameCore.length >= 5) {
            relatedKeys.add("name_core:$nameCore")
        }
        relatedKeys.addAll(extractAssetAndBioKeys(token))

        // Add any specific social links (X, Telegram, website etc.) present in this token
        for (social in token.socialLinks) {
            val norm = normalizeDevSpecificSocialLink(social)
            if (norm != null) {
                relatedKeys.add("social:$norm")
            }
        }

        return BlacklistedDevProfile(
            tokenAddress = token.tokenAddress.trim().lowercase(),
            symbol = token.symbol.trim().removePrefix("$").uppercase(),
            name = token.name.trim(),
            chainId = token.chainId.trim().lowercase(),
            dexId = token.dexId.trim().lowercase(),
            creatorIdentityKey = devSig,
            deploymentPattern = pattern,
            symbolRootStem = stem,
            relatedKeys = relatedKeys.distinct(),
            blacklistedAtTimestamp = System.currentTimeMillis(),
            reason = reason
        )
    }

}
