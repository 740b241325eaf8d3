/*
 * Two Retrofit calls whose full URLs are passed per call through @Url: a GET quote with mint,
 * amount and slippage query parameters, and a POST that sends a caller-built body; both return raw
 * bodies.
 */
package com.example.data.remote

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface JupiterSwapApi {
    @GET
    suspend fun getQuote(
        @Url quoteUrl: String,
        @Query("inputMint") inputMint: String,
        @Query("outputMint") outputMint: String,
        @Query("amount") amountLamportsOrUnits: String,
        @Query("slippageBps") slippageBps: Int
    ): ResponseBody

    @POST
    suspend fun buildSwapTransaction(
        @Url swapUrl: String,
        @Body payload: RequestBody
    ): ResponseBody
}
