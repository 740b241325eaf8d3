/*
 * Filters the latest market items into the radar list and category counts on each call. Ignored
 * and blacklisted tokens go first, then chain, market-cap, age and momentum checks; spikes, new
 * launches and low caps derive from that result, and the active filter or a non-blank search picks
 * what is shown.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import kotlinx.coroutines.flow.FlowCollector

class MoonPulseViewModelRadarCombiner(
    private val model: MoonPulseViewModel
) {
    /**
     * The slots of os must follow the order of the flows given to combineTransform, or these casts
     * break.
     */
    suspend fun invoke(collector: FlowCollector<RadarFilteredData>, os: Array<Any?>) {
        val rawUiState = os[0] as MarketUiState
        val activeFilter = os[1] as RadarFilter
        val chainFilter = os[2] as String
        val minMcap = os[3] as Double
        val minAge = os[4] as Int
        val require5mPositive = os[5] as Boolean
        val searchQuery = os[6] as String
        val chartPairs = os[7] as List<MemecoinMarketItem>
        val ignoredSet = os[8] as Set<String>
        val blacklist = model._blacklistedDevProfiles.value
        // Any non-Success state yields an empty list, and so zero counts.
        val unsafeInput = (rawUiState as? MarketUiState.Success)?.items ?: emptyList<MemecoinMarketItem>()
        
        val latestUnsafe = unsafeInput.filter {
            val normalizedAddress = it.tokenAddress.lowercase()
            val isIgnored = normalizedAddress in ignoredSet
            !isIgnored && !DayTraderEngine.matchesBlacklistedDevOrPattern(it, blacklist, ignoredSet).first
        }
        
        // --- DİNAMİK SHORT-TERM MICRO-MOONSHOT FİLTRELEME HESAPLAMA ---
        val now = System.currentTimeMillis()
        val chainBasedFiltered = if (chainFilter == "all") latestUnsafe else {
            latestUnsafe.filter { it.chainId.equals(chainFilter, ignoreCase = true) }
        }
        
        val microFiltered = chainBasedFiltered.filter { item ->
            val maxCap = maxOf(item.marketCapUsd, item.fdvUsd)
            // A minMcap of zero or less turns the cap check off; otherwise the larger of market
            // cap and FDV is compared, e.g. cap 8000 and FDV 12000 pass a 10000 minimum.
            val capPass = maxCap >= minMcap || minMcap <= 0.0
            
            // Age is checked only when a minimum is set and the creation time is known; e.g. a
            // pair created 90,000 ms ago is 1.5 minutes old and fails a minAge of 2.
            val agePass = if (minAge > 0 && item.pairCreatedAtMs > 0) {
                val ageMin = (now - item.pairCreatedAtMs) / (1000.0 * 60.0)
                ageMin >= minAge.toDouble()
            } else true
            
            val momentumPass = if (require5mPositive) {
                val hasPositive5m = item.priceChange5m > 0.0 || item.priceChange1h > 0.0
                // Activity may come from any 5m volume, at least 300 of 1h volume, or any 5m buy
                // or sell.
                val hasMinimalVolume = item.volume5m > 0.0 || item.volume1h >= 300.0 || (item.buys5m + item.sells5m > 0)
                hasPositive5m && hasMinimalVolume
            } else true
            
            capPass && agePass && momentumPass
        }
        
        val spikes = microFiltered.filter { it.isSuddenSpike || it.spikeIntensityScore >= 40 }
            .sortedByDescending { it.spikeIntensityScore }
            
        val newLaunches = microFiltered.filter { it.isNewLaunch }
            .sortedByDescending { it.pairCreatedAtMs }
            
        // With no minimum set, low caps use a 10000 floor; the band ends at 15,000,000 and needs
        // 8000 liquidity.
        val effectiveMinMcap = if (minMcap > 0) minMcap else 10000.0
        
        val lowCaps = microFiltered.filter { 
            val mcap = maxOf(it.fdvUsd, it.marketCapUsd)
            mcap in effectiveMinMcap..15000000.0 && it.liquidityUsd >= 8000.0
        }.sortedByDescending { it.volume1h }
        
        // Search results skip the radar filters but still drop ignored and blacklisted tokens
        val uiItems = if (searchQuery.isNotBlank()) {
            chartPairs.filter {
                val normalizedAddress = it.tokenAddress.lowercase()
                val isIgnored = normalizedAddress in ignoredSet
                !isIgnored && !DayTraderEngine.matchesBlacklistedDevOrPattern(it, blacklist, ignoredSet).first
            }
        } else {
            when (activeFilter) {
                RadarFilter.ALL_HOT -> microFiltered
                RadarFilter.SPIKES -> spikes
                RadarFilter.NEW_LAUNCHES -> newLaunches
                RadarFilter.LOW_CAP_GEMS -> lowCaps
            }
        }
        
        // Counts come from the radar lists, not uiItems, so they do not change while a search is
        // shown.
        collector.emit(
            RadarFilteredData(
                uiItems,
                spikes.size,
                newLaunches.size,
                lowCaps.size
            )
        )
    }
}
