/*
 * Retrofit interface for pool data where every call returns a raw ResponseBody, so callers parse
 * the JSON themselves and must close the body. The trending, new and per-DEX listings default to
 * the solana network and page 1, while the token, OHLCV and trade calls need the network given
 * explicitly.
 */
package com.example.data.remote

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface GeckoTerminalApi {
    @GET("networks/{network}/trending_pools")
    suspend fun getTrendingPools(
        @Path("network") network: String = "solana",
        @Query("page") page: Int = 1
    ): ResponseBody

    @GET("networks/{network}/new_pools")
    suspend fun getNewPools(
        @Path("network") network: String = "solana",
        @Query("page") page: Int = 1
    ): ResponseBody

    /**
     * dex has no default, so a call that relies on the default network must pass dex and page as
     * named arguments.
     */
    @GET("networks/{network}/dexes/{dex}/pools")
    suspend fun getDexPools(
        @Path("network") network: String = "solana",
        @Path("dex") dex: String,
        @Query("page") page: Int = 1
    ): ResponseBody

    @GET("networks/{network}/tokens/{tokenAddress}/pools")
    suspend fun getTokenPools(
        @Path("network") network: String,
        @Path("tokenAddress") tokenAddress: String,
        @Query("page") page: Int = 1
    ): ResponseBody

    /**
     * By default this asks for up to 56 candles, each covering one timeframe unit and priced in
     * usd; timeframe is required and sent as a path segment.
     */
    @GET("networks/{network}/pools/{poolAddress}/ohlcv/{timeframe}")
    suspend fun getPoolOhlcv(
        @Path("network") network: String,
        @Path("poolAddress") poolAddress: String,
        @Path("timeframe") timeframe: String,
        @Query("aggregate") aggregate: Int = 1,
        @Query("limit") limit: Int = 56,
        @Query("currency") currency: String = "usd"
    ): ResponseBody

    @GET("networks/{network}/pools/{poolAddress}/trades")
    suspend fun getPoolTrades(
        @Path("network") network: String,
        @Path("poolAddress") poolAddress: String
    ): ResponseBody
}
