/*
 * Fetches any caller-supplied URL and returns the unparsed response body.
 */
package com.example.data.remote

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url

interface VenueDiscoveryApi {
    @GET
    suspend fun fetchRawJson(@Url url: String): ResponseBody
}
