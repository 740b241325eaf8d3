/*
 * Ranks PerpsVenue values for one contract by a two-level key: each venue maps to 0 if preferred
 * or 1 otherwise, and compareValues puts 0 ahead of 1. Preference is tested in order: the memecoin
 * venue set for a MEMECOIN contract, then the DeFi venue set for a DEFI contract, then a "SOLANA"
 * routingBackend prefix when isSolanaNative is set.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpAssetSector
import com.example.data.model.PerpMarketContract
import com.example.data.model.PerpsVenue

import java.util.Comparator

class BestVenueComparator<T>(
    private val contract: PerpMarketContract,
    private val isSolanaNative: Boolean
) : Comparator<T> {
    // Venues suited to the contract's sector, or Solana-routed venues for Solana-native contracts, sort first.
    override fun compare(a: T, b: T): Int {
        a as PerpsVenue
        b as PerpsVenue
        // A venue failing its sector set still reaches the prefix test, so with isSolanaNative
        // true any SOLANA-routed venue gets 0 whatever the sector.
        val aIsPreferredMeme = if (contract.sector == PerpAssetSector.MEMECOIN &&
            (a as PerpsVenue) in setOf(PerpsVenue.PHANTOM_PERPS, PerpsVenue.FOMO_PERPS, PerpsVenue.PUMP_PERPS, PerpsVenue.HYPERLIQUID, PerpsVenue.AXIOM_PERPS, PerpsVenue.GMGN_PERPS)) 0 else if (contract.sector == PerpAssetSector.DEFI && a in setOf(PerpsVenue.HYPERLIQUID, PerpsVenue.DRIFT_PROTOCOL, PerpsVenue.JUPITER_PERPS, PerpsVenue.PHANTOM_PERPS, PerpsVenue.FLASH_TRADE, PerpsVenue.AXIOM_PERPS)) 0 else if (isSolanaNative && a.routingBackend.startsWith("SOLANA")) 0 else 1

        val bIsPreferredMeme = if (contract.sector == PerpAssetSector.MEMECOIN && b in setOf(PerpsVenue.PHANTOM_PERPS, PerpsVenue.FOMO_PERPS, PerpsVenue.PUMP_PERPS, PerpsVenue.HYPERLIQUID, PerpsVenue.AXIOM_PERPS, PerpsVenue.GMGN_PERPS)) 0 else if (contract.sector == PerpAssetSector.DEFI && b in setOf(PerpsVenue.HYPERLIQUID, PerpsVenue.DRIFT_PROTOCOL, PerpsVenue.JUPITER_PERPS, PerpsVenue.PHANTOM_PERPS, PerpsVenue.FLASH_TRADE, PerpsVenue.AXIOM_PERPS)) 0 else if (isSolanaNative && b.routingBackend.startsWith("SOLANA")) 0 else 1

        // Venues in the same group return 0, leaving the tie for a wrapping comparator such as
        // FeeBpsComparator to break.
        return compareValues(aIsPreferredMeme, bIsPreferredMeme)
    }
}
