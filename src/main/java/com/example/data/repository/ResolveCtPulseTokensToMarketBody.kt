/*
 * Turns social pulse items into sorted market items. It interleaves per-region candidate queries
 * up to a limit and has the repository resolve them into pairs. It then keeps one priced Solana,
 * BSC or Base pair per chain and mint, and maps each to a domain item using cached profile and
 * boost data.
 */
package com.example.data.repository

import kotlinx.coroutines.coroutineScope

suspend fun resolveCtPulseTokensToMarketBody(
    socialItems: List<com.example.data.model.SocialPulseItem>,
    repository: com.example.data.repository.MarketRepository,
    limitQueries: Int
): List<com.example.data.model.MemecoinMarketItem> {
    if (socialItems.isEmpty()) return emptyList()
    val ctCandidates = mutableListOf<String>()
    val cnCTs = socialItems.filter { it.region == com.example.data.model.CtRegion.CHINESE_CT }
    val brCTs = mutableListOf<String>()
    for (item in cnCTs) {
        val tickers = repository.extractCtCandidateQueries(item)
        brCTs.addAll(tickers)
    }

    val krCTs = socialItems.filter { it.region == com.example.data.model.CtRegion.KOREAN_CT }
    val krCandidates = mutableListOf<String>()
    for (item in krCTs) {
        krCandidates.addAll(repository.extractCtCandidateQueries(item))
    }

    val glCTs = socialItems.filter { it.region == com.example.data.model.CtRegion.GLOBAL }
    val glCandidates = mutableListOf<String>()
    for (item in glCTs) {
        glCandidates.addAll(repository.extractCtCandidateQueries(item))
    }

    // Interleave to ensure all regions get a fair share of the candidate queries
    val maxLen = maxOf(brCTs.size, krCandidates.size, glCandidates.size)
    // Takes one query per region in each round, in Chinese, Korean, then global order, and skips
    // duplicates; for example, [A,B], [C] and [A,D] give A, C, B, D.
    for (i in 0 until maxLen) {
        brCTs.getOrNull(i)?.let { if (!ctCandidates.contains(it)) ctCandidates.add(it) }
        krCandidates.getOrNull(i)?.let { if (!ctCandidates.contains(it)) ctCandidates.add(it) }
        glCandidates.getOrNull(i)?.let { if (!ctCandidates.contains(it)) ctCandidates.add(it) }
        // The limit is checked only after a full round, so up to two queries beyond limitQueries
        // can be added.
        if (ctCandidates.size >= limitQueries) break
    }

    val queries = ctCandidates
    if (queries.isEmpty()) return emptyList()

    // Because && binds tighter than ||, any query 32 to 46 characters long counts as an address,
    // whether or not it starts with 0x.
    val addrQueries = queries.filter { it.startsWith("0x", ignoreCase = true) && it.length == 42 || (it.length in 32..46) }
    val textQueries_pre = queries.filter { !addrQueries.contains(it) }

    val resolvedPairs = coroutineScope {
        repository.resolvedPairs(addrQueries, textQueries_pre)
    }

    val now = System.currentTimeMillis()
    // Drops pairs on other chains, pairs with a blank base address or price, and pairs whose base
    // address is one of three fixed addresses.
    val mapped = resolvedPairs
        .filter { pair ->
            val chain = (pair.chainId ?: "").lowercase(java.util.Locale.ROOT)
            val mintAddress = pair.baseToken?.address ?: ""
            val price = pair.priceUsd
            (chain == "solana" || chain == "bsc" || chain == "base") &&
            mintAddress.isNotBlank() &&
            mintAddress != "So11111111111111111111111111111111111111112" &&
            !mintAddress.equals("0xbb4cdb9cbd36b01bd1cbaebf2de08d9173bc095c", true) &&
            !mintAddress.equals("0x4200000000000000000000000000000000000006", true) &&
            !price.isNullOrBlank()
        }
        .groupBy { 
            // Lowercasing the chain and mint makes pairs that differ only in letter case share a
            // group; each group keeps the pair with the most USD liquidity, and missing liquidity
            // counts as 0.
            val chain = (it.chainId ?: "").lowercase(java.util.Locale.ROOT)
            val mint = it.baseToken?.address ?: ""
            val mintKey = mint.lowercase(java.util.Locale.ROOT)
            "${chain}_${mintKey}"
        }
        .mapNotNull { (_, pairs) ->
            pairs.maxByOrNull { it.liquidity?.usd ?: 0.0 }
        }
        .mapNotNull { pair ->
            val mint = pair.baseToken?.address
            val lowerMint = mint?.lowercase(java.util.Locale.ROOT)
            // The cached maps are looked up by lowercased mint, and a null mint gets no profile or
            // boost.
            val profile = if (lowerMint != null) repository.cachedProfileMap[lowerMint] else null
            val boost = if (lowerMint != null) repository.cachedBoostMap[lowerMint] else null
            // Null results are dropped, and items sharing an id keep only their first occurrence
            // before sorting.
            repository.mapPairToDomain(pair, profile, boost, now)
        }
        .distinctBy { it.id }
        .sortedWith(com.example.data.repository.MarketItemSortComparator())
    return mapped
}
