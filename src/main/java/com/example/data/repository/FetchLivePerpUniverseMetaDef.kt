/*
 * Posts the given payload as JSON and returns a failed Result if anything is thrown.
 */
package com.example.data.repository

suspend fun SolPerpsRepository.fetchLivePerpUniverseMetaDef(
    metaPayload: String,
): Result<String> = runCatching {
    httpPostJson("https://api.hyperliquid.xyz/info", metaPayload)
}
