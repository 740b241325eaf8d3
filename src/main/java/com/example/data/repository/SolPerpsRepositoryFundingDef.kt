/*
 * Fetches the OKX SOL-USDT-SWAP funding-rate response as raw text, returning null when the request
 * throws.
 */
package com.example.data.repository

class SolPerpsRepositoryFundingDef(private val repository: SolPerpsRepository) {
    suspend operator fun invoke(): String? {
        return runCatching {
            repository.httpGet("https://www.okx.com/api/v5/public/funding-rate?instId=SOL-USDT-SWAP")
        }.getOrNull()
    }
}
