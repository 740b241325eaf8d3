/*
 * Resolves social pulse items into market entries and adds them to the shared market state. The
 * repository call gets 12 as its second argument. Coins are then filtered against the
 * banned-address and blacklisted-dev state, and the rest are merged into the current list.
 */
package com.example.ui.viewmodel

import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.flow.update

/**
 * Resolves CT pulse tokens to market items and merges the ones that are not banned
 * or dev-blacklisted into the current market list, de-duplicated by chain and address.
 */
internal suspend fun MoonPulseViewModel.refreshSocialPulseTokens(finalSocial: List<SocialPulseItem>) {
    val ctCoins = try {
        marketRepo.resolveCtPulseTokensToMarket(finalSocial, 12)
    } catch (e: Throwable) {
        // Any failure during resolution counts as no results, so the market state stays unchanged.
        emptyList()
    }
    if (ctCoins.isNotEmpty()) {
        val bannedLinked = _bannedTwoLossAddresses.value
        val blacklistedDevs = _blacklistedDevProfiles.value
        val cleanCtCoins = ctCoins.filter { ct ->
            val addrKey = ct.tokenAddress.lowercase()
            if (bannedLinked.contains(addrKey)) return@filter false
            val (isBlacklisted, _) = DayTraderEngine.matchesBlacklistedDevOrPattern(ct, blacklistedDevs, bannedLinked)
            if (isBlacklisted) return@filter false
            true
        }
        if (cleanCtCoins.isNotEmpty()) {
            _marketState.update { curr ->
                val currSuccess = curr as? MarketUiState.Success
                val existingItems = currSuccess?.items ?: emptyList()
                // Existing items come first, so distinctBy keeps the existing entry when keys
                // collide; for example BSC_0xAB and bsc_0xab both become bsc_0xab.
                val merged = (existingItems + cleanCtCoins).distinctBy { "${it.chainId.lowercase()}_${it.tokenAddress.lowercase()}" }
                // A Success state keeps its old timestamp; any other state is replaced by a
                // Success holding only the clean coins and the current time.
                MarketUiState.Success(merged, currSuccess?.lastUpdatedMs ?: System.currentTimeMillis())
            }
        }
    }
}
