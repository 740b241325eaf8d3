package com.example.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Trading and IPFS APIs for pump.fun and PumpPortal.
 *
 * All endpoints are POST-only.
 */
interface PumpPortalApi {

    /**
     * Requests a locally signable trade transaction from PumpPortal.
     */
    @POST("https://pumpportal.fun/api/trade-local")
    suspend fun buildLocalTransaction(@Body payload: RequestBody): ResponseBody

    /**
     * Executes a trade through PumpPortal using the given API key.
     */
    @POST("https://pumpportal.fun/api/trade")
    suspend fun executeTrade(
        @Query("api-key") apiKey: String,
        @Body payload: RequestBody
    ): ResponseBody

    /**
     * Uploads a coin image and its metadata to Pump IPFS.
     */
    @Multipart
    @POST("https://pump.fun/api/ipfs")
    suspend fun uploadToPumpIpfs(
        @Part file: MultipartBody.Part,
        @Part("name") name: RequestBody,
        @Part("symbol") symbol: RequestBody,
        @Part("description") description: RequestBody,
        @Part("twitter") twitter: RequestBody,
        @Part("telegram") telegram: RequestBody,
        @Part("website") website: RequestBody,
        @Part("showName") showName: RequestBody
    ): ResponseBody
}
