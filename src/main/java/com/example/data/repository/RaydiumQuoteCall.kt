/*
 * Requests a Raydium swap quote from a fixed input mint into cleanMint. It returns ("Raydium",
 * outputAmount) when success is true, impact is within clampedMaxImpact and the amount is a
 * positive integer; otherwise it returns null.
 */
package com.example.data.repository

import java.math.BigInteger
import kotlin.text.toBigIntegerOrNull
import org.json.JSONObject

/** Cotización de compra en Raydium: SOL de entrada, mint de salida. */
internal suspend fun PumpPortalRepository.raydiumQuoteCall(
    cleanMint: String,
    buyLamports: Long,
    slipBps: Int,
    clampedMaxImpact: Double
): Pair<String, String>? =
    runCatching {
        val sol = "So11111111111111111111111111111111111111112"
        val response = raydiumApi.computeSwapBaseIn(
            sol,
            cleanMint,
            buyLamports.toString(),
            slipBps,
            "V0"
        )
        val raw = response.string()
        val root = JSONObject(raw)
        // A missing data object or priceImpactPct counts as 0.0 impact, which always passes the
        // impact check.
        val impact =
        root.optJSONObject("data")?.optDouble("priceImpactPct", 0.0) ?: 0.0
        if (root.optBoolean("success", false) && impact <= clampedMaxImpact) {
            val outPut = root.optJSONObject("data")?.optString("outputAmount")
            // A decimal such as "12.5" fails to parse, falls back to zero and is rejected.
            val outDb = outPut?.toBigIntegerOrNull() ?: BigInteger.ZERO
            if (outDb > BigInteger.ZERO) {
                    Pair("Raydium", outDb.toString())
                } else {
                    null
                }
        } else {
            null
        }
    }.getOrNull()
