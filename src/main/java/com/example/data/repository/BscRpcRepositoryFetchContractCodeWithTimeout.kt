/*
 * Runs fetchContractCode under a 3-second limit for all endpoints together, returning null if that
 * limit expires.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun BscRpcRepository.fetchContractCodeWithTimeout(endpoints: List<String>, clean: String): String? {
    val code = withTimeoutOrNull(3_000) {
        fetchContractCode(endpoints, clean)
    }
    return code
}
