/*
 * Declares GET calls to public market, news and social services. Most use absolute URLs, which
 * replace the Reddit base URL set in NetworkModule. CoinGecko and Binance calls fall under the
 * interceptor's 429 and DNS-failure breakers.
 */
package com.example.data.remote

import com.example.data.model.CoinGeckoTrendingResponse
import com.example.data.model.CryptoNewsResponse
import com.example.data.model.RedditListingResponse
import com.example.data.model.UpbitTicker
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface SocialNewsApi {
    @GET("https://api.coingecko.com/api/v3/search/trending")
    suspend fun getCoinGeckoTrending(): CoinGeckoTrendingResponse

    @GET("https://min-api.cryptocompare.com/data/v2/news/?lang=EN")
    suspend fun getCryptoNews(): CryptoNewsResponse

    /**
     * The caller supplies the whole URL; a relative one resolves against the base URL.
     */
    @GET
    suspend fun getRedditHot(@Url url: String): RedditListingResponse

    @GET("https://api.upbit.com/v1/ticker")
    suspend fun getUpbitTickers(@Query("markets") markets: String): List<UpbitTicker>

    /**
     * SOL and BNB prices each have CoinGecko and Binance variants, returned as raw bodies for the
     * caller to parse.
     */
    @GET("https://api.coingecko.com/api/v3/simple/price?ids=solana&vs_currencies=usd")
    suspend fun getSolUsdPrice(): ResponseBody

    @GET("https://api.coingecko.com/api/v3/simple/price?ids=binancecoin&vs_currencies=usd")
    suspend fun getBnbUsdPrice(): ResponseBody

    @GET("https://api.binance.com/api/v3/ticker/price?symbol=BNBUSDT")
    suspend fun getBinanceBnbUsdPrice(): ResponseBody

    @GET("https://api.binance.com/api/v3/ticker/price?symbol=SOLUSDT")
    suspend fun getBinanceSolUsdPrice(): ResponseBody

    @GET
    suspend fun getRawUrl(@Url url: String): ResponseBody

    @GET("https://lite-api.jup.ag/price/v3?ids=So11111111111111111111111111111111111111112")
    suspend fun getJupiterSolUsdPrice(): ResponseBody
}
