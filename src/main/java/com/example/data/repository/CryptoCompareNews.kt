/*
 * Delegates straight to fetchCryptoCompareNews, adding no timeout or fallback of its own.
 */
package com.example.data.repository

suspend fun MarketRepository.cryptoCompareNews() = fetchCryptoCompareNews()
