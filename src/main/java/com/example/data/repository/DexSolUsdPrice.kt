/*
 * Asks the DEX API for one token's pairs and returns a USD price, or null on no match, an
 * exception, or 2800 ms elapsed. The most liquid Solana USDC/USDT pair wins; otherwise a fallback
 * scan runs.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

/** SOL→USD from the most liquid Solana USDC/USDT pair, else from the first pair priced above 10 USD. */
internal suspend fun MarketRepository.fetchDexSolUsdPrice(): Double? {
    return withTimeoutOrNull(2800) {
        runCatching {
            val pairs = dexApi.getPairsByTokens("So11111111111111111111111111111111111111112").pairs.orEmpty()
            val best = pairs
                .filter { p ->
                    p.chainId.equals("solana", true) &&
                        (p.quoteToken?.symbol.equals("USDC", true) || p.quoteToken?.symbol.equals("USDT", true))
                }
                .maxByOrNull { it.liquidity?.usd ?: 0.0 }
            best?.priceUsd?.toDoubleOrNull() ?: pairs.firstNotNullOfOrNull { p ->
                val usd = p.priceUsd?.toDoubleOrNull() ?: 0.0
                // A pair priced "0.5" is skipped here.
                if (usd > 10.0) p.priceUsd?.toDoubleOrNull() else null
            }
        }.getOrNull()
    }
}
