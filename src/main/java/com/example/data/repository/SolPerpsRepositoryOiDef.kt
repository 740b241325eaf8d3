/*
 * Fetches the OKX SOL-USDT-SWAP open-interest response as raw text; any thrown failure becomes
 * null.
 */
package com.example.data.repository

class SolPerpsRepositoryOiDef(private val repository: SolPerpsRepository) {
    suspend operator fun invoke(): String? {
        return runCatching {
            repository.httpGet("https://www.okx.com/api/v5/public/open-interest?instId=SOL-USDT-SWAP")
        }.getOrNull()
    }
}
