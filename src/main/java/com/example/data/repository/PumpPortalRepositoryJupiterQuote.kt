/*
 * Asks the Jupiter quote API what a sell of the given token amount would return, converted from
 * lamports to SOL. Any thrown error, an error field, a missing routePlan or a non-positive output
 * amount all end in null.
 */
package com.example.data.repository

import org.json.JSONObject

internal suspend fun PumpPortalRepository.fetchJupiterSellQuoteSol(quoteUrl: String, cleanMint: String, amountStr: String, safeSlip: Int): Double? {
        return runCatching {
            val quoteRes = jupiterApi.getQuote(
                quoteUrl = quoteUrl,
                inputMint = cleanMint,
                outputMint = "So11111111111111111111111111111111111111112",
                amountLamportsOrUnits = amountStr,
                slippageBps = safeSlip
            )
            val raw = quoteRes.string()
            val json = JSONObject(raw)
            if (!json.has("error") && json.has("routePlan")) {
                // A missing or non-numeric outAmount becomes 0 and so yields null; 2500000000
                // lamports gives 2.5.
                val outLamports = json.optString("outAmount").toLongOrNull() ?: 0L
                // Lamports to SOL
                if (outLamports > 0) outLamports.toDouble() / 1_000_000_000.0 else null
            } else null
        }.getOrNull()
    }
