/*
 * Fetches the OKX SOL-USDT-SWAP ticker as raw text, keeping any thrown failure in the Result
 * instead of null.
 */
package com.example.data.repository

class SolPerpsRepositoryTickerDef(private val repository: SolPerpsRepository) {
    suspend operator fun invoke(): Result<String> = runCatching {
        repository.httpGet("https://www.okx.com/api/v5/market/ticker?instId=SOL-USDT-SWAP")
    }
}
