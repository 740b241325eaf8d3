/*
 * Asks the Jupiter quote endpoint how much of the token a SOL amount buys. It returns the label
 * paired with the output amount as a decimal string. A thrown error, an error field, a missing
 * routePlan or an impact above the limit yields null.
 */
package com.example.data.repository

import java.math.BigInteger
import org.json.JSONObject

/** Jupiter buy quote: [quoteLabel] paired with the output amount when a route exists within the impact limit. */
suspend fun fetchJupiterBuyQuote(
    repository: PumpPortalRepository,
    quoteUrl: String,
    cleanMint: String,
    buyLamports: Long,
    slipBps: Int,
    maxPriceImpactPct: Double,
    quoteLabel: String,
): Pair<String, String>? = runCatching {
    val raw = repository.jupiterApi.getQuote(
            quoteUrl = quoteUrl,
            inputMint = "So11111111111111111111111111111111111111112",
            outputMint = cleanMint,
            amountLamportsOrUnits = buyLamports.toString(),
            slippageBps = slipBps,
        ).string()
    val json = JSONObject(raw)
    // A missing or unparsable impact counts as 0.0, so it passes the limit check.
    val pi = json.optString("priceImpactPct").toDoubleOrNull() ?: 0.0
    val ok = !json.has("error") && json.has("routePlan") && pi <= maxPriceImpactPct
    if (!ok) return@runCatching null
    val outRaw = json.optString("outAmount").toBigIntegerOrNull() ?: BigInteger.ZERO
    if (outRaw <= BigInteger.ZERO) null else quoteLabel to outRaw.toString()
}.getOrNull()
