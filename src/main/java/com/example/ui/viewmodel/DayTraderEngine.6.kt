package com.example.ui.viewmodel

import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.MemecoinMarketItem
import java.util.Locale

object DayTraderEngine {

    // Matches a token against directly banned addresses and against the fingerprints of blacklisted
    // dev profiles (deployer signature, symbol stem, name core, contract cluster, reused assets, socials).
    fun matchesBlacklistedDevOrPattern(
        token: MemecoinMarketItem,
        blacklistedProfiles: List<BlacklistedDevProfile>,
        blacklistedAddresses: Set<String>
    ): Pair<Boolean, String?> {
        // The address is trimmed and lowercased before the set lookup.
        val addr = token.tokenAddress.trim().lowercase(Locale.ROOT)
        val bannedLower = blacklistedAddresses.map { it.lowercase(Locale.ROOT) }.toSet()
        if (bannedLower.contains(addr)) {
            return true to "Directly blacklisted token address"
        }

        val tokenDevSig = traceDevDeployerSignature(token)
        val tokenStem = extractSymbolRootStem(token.symbol)
        val tokenNameCore = extractNormalizedNameCore(token.name)
        buildDeploymentStructureKey(token)
        val tokenCluster = extractContractClusterKey(token)
        val tokenAssetKeys = extractAssetAndBioKeys(token)
        val tokenSocials = token.socialLinks.mapNotNull { normalizeDevSpecificSocialLink(it) }.toSet()

        for (profile in blacklistedProfiles) {
            if (profile.tokenAddress.equals(addr, ignoreCase = true)) {
                return true to "Token ${token.symbol} is blacklisted"
            }
            // Forgiven devs on probation are skipped unless they were permanently banned
            if (profile.isForgivenProbation && !profile.isPermanentlyBanned) {
                continue
            }
            val banTag = if (profile.isPermanentlyBanned) "PERMANENTLY BANNED (2nd-Strike)" else "blacklisted"

            if (profile.devDeployerSignature.isNotBlank() &&
                profile.devDeployerSignature.equals(tokenDevSig, ignoreCase = true)
            ) {
                return true to "Traced to $banTag dev deployer (${profile.devDeployerSignature} from ${profile.symbol})"
            }

            if (tokenStem.isNotBlank() && profile.symbolStem.isNotBlank()) {
                val sameChainStem = tokenStem.length >= 4 &&
                    tokenStem.equals(profile.symbolStem, ignoreCase = true) &&
                    token.chainId.equals(profile.chainId, ignoreCase = true)
                val crossChainStem = tokenStem.length >= 4 &&
                    tokenStem.equals(profile.symbolStem, ignoreCase = true)
                if (sameChainStem || crossChainStem) {
                    return true to "Matches $banTag dev token stem ($tokenStem from ${profile.symbol})"
                }
            }

            // Name cores under 5 characters are ignored so that short, common cores cannot match.
            if (tokenNameCore.length >= 5 && profile.relatedPatterns.contains("name_core:$tokenNameCore")) {
                return true to "Matches $banTag dev meme name core ($tokenNameCore from ${profile.symbol})"
            }

            // Cluster keys shorter than 16 characters never match.
            if (profile.relatedPatterns.contains("ca_cluster:$tokenCluster") && tokenCluster.length >= 16) {
                return true to "Matches $banTag deployer factory cluster (${profile.symbol} on ${profile.chainId})"
            }

            val matchedAsset = tokenAssetKeys.firstOrNull { profile.relatedPatterns.contains(it) }
            if (matchedAsset != null) {
                return true to "Reused image/bio from $banTag dev (${profile.symbol})"
            }

            if (tokenSocials.isNotEmpty()) {
                val matchedSocial = profile.relatedPatterns.firstOrNull { pattern ->
                    if (!pattern.startsWith("social:")) {
                        false
                    } else {
                        // Stored socials go through the same normalization as the token's links. A
                        // pattern that normalizes to null never matches.
                        val normalized = normalizeDevSpecificSocialLink(pattern.removePrefix("social:"))
                        normalized != null && tokenSocials.contains(normalized)
                    }
                }
                if (matchedSocial != null) {
                    return true to "Reused dev social footprint (${profile.symbol})"
                }
            }
        }
        // No match, including when both blacklists are empty.
        return false to null
    }

    // Blocks tokens that carry Proxima Tools markers or show a same-block bundled launch on Solana.
    fun isProximaToolsOrBundledTrap(token: MemecoinMarketItem): Pair<Boolean, String?> {
        // Fields are joined with spaces and lowercased, so the lowercase markers below match
        // regardless of case. A null icon adds nothing.
        val inspectBlob = buildString {
            append(token.name).append(' ')
            append(token.symbol).append(' ')
            append(token.dexUrl).append(' ')
            append(token.iconUrl ?: "").append(' ')
            for (link in token.socialLinks) {
                append(link).append(' ')
            }
        }.lowercase(Locale.ROOT)

        val proximaMarkers = listOf(
            "proxima.tools",
            "app.proxima.tools",
            "proximatools",
            "proxima_tools",
            "proxima bundler",
            "proxima-bundler"
        )
        val matchedMarker = proximaMarkers.firstOrNull { inspectBlob.contains(it) }
        if (matchedMarker != null) {
            return true to "Blocked Proxima Tools deployer ($matchedMarker) \u2014 bundled multi-wallet launchpad trap"
        }

        // An unknown creation time becomes Long.MAX_VALUE, so the age window below can never
        // match. A creation time in the future clamps to 0, which also falls outside the window.
        val ageMs = if (token.pairCreatedAtMs > 0L) {
            (System.currentTimeMillis() - token.pairCreatedAtMs).coerceAtLeast(0L)
        } else {
            Long.MAX_VALUE
        }
        val totalTxns5m = token.buys5m + token.sells5m
        // 1_500_000 ms is 25 minutes. The pattern is a young Solana pair with at least 25 buys, at
        // most 1 sell and a buy share of 96% or more.
        val isProximaStyleBundle = ageMs in 1L..1_500_000L &&
            token.chainId.equals("solana", ignoreCase = true) &&
            token.buys5m >= 25 &&
            token.sells5m <= 1 &&
            token.buyPressureRatio >= 0.96
        if (isProximaStyleBundle) {
            return true to "Blocked Proxima-style same-block bundled launch (${token.buys5m}B/${token.sells5m}S, ${(token.buyPressureRatio * 100.0).toInt()}% buys)"
        }
        return false to null
    }

    // Records a new dev ban; a repeat offense by a matching prior profile escalates to a permanent ban,
    // which also drops the other profiles sharing its deployer signature or socials.
    fun recordDevBanWithStrikeEscalation(
        existingProfiles: List<BlacklistedDevProfile>,
        newProfile: BlacklistedDevProfile,
        nowMs: Long = System.currentTimeMillis()
    ): Pair<List<BlacklistedDevProfile>, BlacklistedDevProfile> {
        val newSocials = newProfile.relatedPatterns.filter { it.startsWith("social:") }.toSet()

        // Only the first matching profile is used, so the order of existingProfiles decides which
        // strike count escalates.
        val matchingPrior = existingProfiles.firstOrNull { profile ->
            profile.tokenAddress.equals(newProfile.tokenAddress, ignoreCase = true) ||
                (profile.devDeployerSignature.isNotBlank() &&
                    profile.devDeployerSignature.equals(newProfile.devDeployerSignature, ignoreCase = true)) ||
                (newSocials.isNotEmpty() && profile.relatedPatterns.any { newSocials.contains(it) })
        }

        val escalated = if (matchingPrior != null) {
            // Any of these counts as a repeat offense: the prior profile was on forgiven
            // probation, the prior profile was for a different token, or it already had two or
            // more strikes. Re-banning the same token without any of these keeps its strike count.
            val isRepeatOffense = matchingPrior.isForgivenProbation ||
                !matchingPrior.tokenAddress.equals(newProfile.tokenAddress, ignoreCase = true) ||
                matchingPrior.strikeCount >= 2
            val strikeCount = matchingPrior.strikeCount
            // A repeat offense jumps to at least strike 2, so it always becomes permanent. For
            // example, a prior count of 0 or 1 gives 2, and 3 gives 4.
            val newStrikes = if (isRepeatOffense) (strikeCount + 1).coerceAtLeast(2) else strikeCount
            val perm = newStrikes >= 2
            newProfile.copy(
                blacklistedAtMs = nowMs,
                reason = if (perm) {
                    "PERMANENT BAN (Strike #$newStrikes \u2014 repeated offense): ${newProfile.reason}"
                } else {
                    newProfile.reason
                },
                strikeCount = newStrikes,
                isPermanentlyBanned = perm,
                isForgivenProbation = false,
                probationTradeCount = 0,
                probationWinCount = 0
            )
        } else {
            newProfile.copy(
                blacklistedAtMs = nowMs,
                strikeCount = 1,
                isPermanentlyBanned = false,
                isForgivenProbation = false
            )
        }

        // This always replaces the entry for the same token address. A permanent ban also drops
        // other profiles that share the deployer signature or a raw social pattern.
        val updatedProfiles = existingProfiles.filterNot { profile ->
            profile.tokenAddress.equals(escalated.tokenAddress, ignoreCase = true) ||
                (escalated.isPermanentlyBanned && (
                    (profile.devDeployerSignature.isNotBlank() &&
                        profile.devDeployerSignature.equals(escalated.devDeployerSignature, ignoreCase = true)) ||
                        (newSocials.isNotEmpty() && profile.relatedPatterns.any { newSocials.contains(it) })
                    ))
        }
            .plus(escalated)
            .distinctBy { it.tokenAddress.lowercase(Locale.ROOT) }

        return updatedProfiles to escalated
    }
}
