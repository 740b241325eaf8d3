/*
 * Retrofit interface for a DEX data service: three calls return lists of boosted tokens or token
 * profiles, and two return pair responses, one looked up by token addresses placed in the path and
 * one by a search query.
 */
package com.example.data.remote

import com.example.data.model.DexPairsResponse
import com.example.data.model.DexTokenBoost
import com.example.data.model.DexTokenProfile
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface DexScreenerApi {
    @GET("token-boosts/latest/v1")
    suspend fun getLatestBoostedTokens(): List<DexTokenBoost>

    @GET("token-boosts/top/v1")
    suspend fun getTopBoostedTokens(): List<DexTokenBoost>

    @GET("token-profiles/latest/v1")
    suspend fun getLatestTokenProfiles(): List<DexTokenProfile>

    @GET("latest/dex/tokens/{tokenAddresses}")
    suspend fun getPairsByTokens(@Path("tokenAddresses") tokenAddresses: String): DexPairsResponse

    @GET("latest/dex/search")
    suspend fun searchPairs(@Query("q") query: String): DexPairsResponse
}
