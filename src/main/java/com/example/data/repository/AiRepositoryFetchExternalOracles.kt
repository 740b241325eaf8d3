package com.example.data.repository

import com.example.data.model.DayTradePosition
import com.example.data.model.DayTraderStats
import com.example.data.model.ExternalOracleSnapshot
import com.example.data.model.MemecoinMarketItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

suspend fun AiRepository.fetchExternalOracles(
    positions: List<DayTradePosition>,
    marketItems: List<MemecoinMarketItem>,
    stats: DayTraderStats
): ExternalOracleSnapshot = coroutineScope {
    // 1. Launch async network tasks
    val fngDeferred = async { fetchFngIndex() }
    val globalDeferred = async { fetchGlobalMarket() }
    
    // 2. Collect active Solana token to audit via RugCheck
    val activeSolPositions = positions.filter { !it.isClosed && it.chainId.equals("solana", ignoreCase = true) }
    val marketSolPositions = marketItems.filter { it.chainId.equals("solana", ignoreCase = true) }
    
    // Open positions come before market items, so distinctBy keeps a held token's symbol and
    // take(3) favours held tokens over listed ones.
    val rugTargets = (activeSolPositions.map { it.tokenAddress to it.symbol } + 
                     marketSolPositions.map { it.tokenAddress to it.symbol })
        .filter { it.first.length in 32..48 } // Only addresses of plausible mint length
        .distinctBy { it.first }
        .take(3) // At most 3 tokens are audited
        
    val rugJobs = rugTargets.map { (address, symbol) ->
        async {
            withTimeoutOrNull(4500) { // 4.5 second timeout; slow checks yield null and are dropped
                checkRugSafety(address, symbol)
            }
        }
    }
    
    // Awaiting only after the audits start lets all network calls run in parallel.
    val fngResult = fngDeferred.await()
    val gMarketPct = globalDeferred.await()
    val rugResults = rugJobs.awaitAll().filterNotNull()
    
    val sources = mutableListOf<String>()

    // Peer summary with a 6 second timeout; empty when unavailable
    val peerSummary = withTimeoutOrNull(6000) {
        // This runs only after the other results arrive because it takes them as input, which adds
        // up to 6 seconds.
        fetchPeerSummary(fngResult, gMarketPct, stats, marketItems)
    } ?: ""

    if (peerSummary.isNotBlank()) {
        sources.add("Pollinations External AI")
    }

    if (fngResult != null) sources.add("Alternative.me F&G")
    if (gMarketPct != null) sources.add("CoinGecko Global")
    if (rugResults.isNotEmpty()) sources.add("RugCheck.xyz (${rugResults.size})")
    
    // A missing index still gets the "Neutral" classification. Only audits flagged as risky
    // contribute tickers.
    ExternalOracleSnapshot(
        fngValue = fngResult?.first,
        fngClassification = fngResult?.second ?: "Neutral",
        marketCapChange24hPct = gMarketPct,
        tokenAuditReports = rugResults.map { it.third },
        highlyRiskedTickers = rugResults.filter { it.second }.map { it.first }.toSet(),
        peerExchangeSummary = peerSummary,
        sourcesUsed = sources
    )
}
