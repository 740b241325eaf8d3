package com.example.data.repository

// Any failure of the oracle lookup, returned or thrown, yields null.
internal suspend fun SolPerpsRepository.fetchLiveSolPerpPythDeferred(): SolPerpsRepository.PythOracleQuote? {
    return runCatching {
        // The fold maps a returned failure to null; runCatching catches thrown ones.
        fetchPythSolOracle().fold(onSuccess = { it }, onFailure = { null })
    }.getOrNull()
}
