// Stand-in for the web APIs (part of the local web stand-in): which handler answers which host.
package standin

/** Every host the stand-in serves, with its handler; a handler answers null for a path it does not serve (then 404). */
class Routes(data: StandInData) {
    val market = MarketRoutes(data)
    val perps = PerpsRoutes(data)
    val chain = ChainRoutes(data, market, perps)
    val feeds = FeedRoutes(data, market)

    private fun firstOf(vararg hs: Handler): Handler = { r -> hs.firstNotNullOfOrNull { it(r) } }

    /**
     * Only these hosts are answered: through this proxy any other host gets 404 at once, where a
     * real HTTP proxy would forward the request. On a listed host, each path gets only what its
     * handler returns, and null means 404.
     */
    val byHost: Map<String, Handler> = buildMap {
        put("api.dexscreener.com", market::dexScreener)
        put("api.geckoterminal.com", market::geckoTerminal)
        put("lite-api.jup.ag", firstOf(market::jupiterTokens, market::jupiterPrice, chain::jupiter))
        put("api.jup.ag", firstOf(market::jupiterTokens, market::jupiterPrice, chain::jupiter))
        put("api-v3.raydium.io", market::raydiumApi)
        put("transaction-v1.raydium.io", chain::raydium)
        put("api.coingecko.com", market::coinGecko)
        put("api.binance.com", market::binanceSpot)
        put("api.upbit.com", market::upbit)
        put("fapi.binance.com", perps::binanceFutures)
        put("www.okx.com", perps::okx)
        put("api.bybit.com", perps::bybit)
        put("api.hyperliquid.xyz", perps::hyperliquid)
        put("hermes.pyth.network", perps::pyth)
        put("pumpportal.fun", chain::pumpPortal)
        put("pump.fun", chain::pumpFun)
        for (h in listOf("solana-rpc.publicnode.com", "api.mainnet-beta.solana.com", "solana.drpc.org")) put(h, chain::solanaRpc)
        for (h in listOf("bsc-rpc.publicnode.com", "bsc-dataseed.binance.org", "bsc-dataseed1.ninicoin.io")) put(h, chain.evmRpc("bsc"))
        for (h in listOf("mainnet.base.org", "base-rpc.publicnode.com", "base.llamarpc.com")) put(h, chain.evmRpc("base"))
        put("1rpc.io", chain::oneRpc)
        put("bsc.blockscout.com", chain::blockscout)
        put("li.quest", chain::lifi)
        put("api.gopluslabs.io", chain::goPlus)
        put("api.honeypot.is", chain::honeypot)
        put("api.rugcheck.xyz", chain::rugCheck)
        put("www.reddit.com", feeds::reddit)
        put("news.google.com", feeds::googleNews)
        put("min-api.cryptocompare.com", feeds::cryptoCompare)
        put("api.alternative.me", feeds::fearGreed)
        data.perpsGatewayHost?.let { put(it, chain::perpsGateway) }
    }
}
