/*
 * Declares two raw-body Raydium calls: a GET that computes a base-in swap quote, and a POST that
 * builds the swap transaction from a caller-built payload.
 */
package com.example.data.remote

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RaydiumTradeApi {
    /**
     * txVersion is V0 when the caller omits it.
     */
    @GET("compute/swap-base-in")
    suspend fun computeSwapBaseIn(
        @Query("inputMint") inputMint: String,
        @Query("outputMint") outputMint: String,
        @Query("amount") amount: String,
        @Query("slippageBps") slippageBps: Int,
        @Query("txVersion") txVersion: String = "V0"
    ): ResponseBody

    @POST("transaction/swap-base-in")
    suspend fun buildSwapTransaction(
        @Body payload: RequestBody
    ): ResponseBody
}
