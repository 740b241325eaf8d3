/*
 * Requests 70 SOL-USDT-SWAP candles from OKX at the timeframe's bar size, capturing any request
 * error in the Result.
 */
package com.example.data.repository

import com.example.data.model.PerpTimeframe

internal fun fetchOkxCandles(repository: SolPerpsRepository, timeframe: PerpTimeframe): Result<String> = runCatching {
    repository.httpGet(
        "https://www.okx.com/api/v5/market/candles?instId=SOL-USDT-SWAP&bar=${timeframe.okxBar}&limit=70"
    )
}
