package com.example.data.repository

internal class DexBnbUsdLookup(
    private val repository: MarketRepository
) {
    /**
     * Any network or parsing failure becomes null rather than propagating.
     */
    suspend fun fetch(): Double? = runCatching {
        // Pairs for this token address; only chainId "bsc" is considered below
        val pairs = repository.dexApi
            .getPairsByTokens("0xbb4cdb9cbd36b01bd1cbaebf2de08d9173bc095c")
            .pairs
            .orEmpty()

        // Keep only BSC pairs with a stablecoin quote (USDT/USDC/BUSD)
        val stablePairs = pairs.filter { pair ->
            pair.chainId.equals("bsc", ignoreCase = true) &&
                pair.quoteToken?.symbol?.let { sym ->
                    listOf("USDT", "USDC", "BUSD").any { sym.equals(it, ignoreCase = true) }
                } == true
        }
        // Among stable-quote pairs pick the most liquid; otherwise take the first pair priced above 50 USD
        val best = (stablePairs.maxByOrNull { it.liquidity?.usd ?: 0.0 })
            ?.priceUsd?.toDoubleOrNull()
            ?: pairs.firstOrNull { (it.priceUsd?.toDoubleOrNull() ?: 0.0) > 50.0 }
                ?.priceUsd?.toDoubleOrNull()
        // Null when nothing qualifies. If the most liquid stable pair has no parseable price, the
        // fallback scans all pairs, not the next stable pair.
        best
    }.getOrNull()
}
