/*
 * Sends a small test buy to the API's local-transaction builder and reports whether the returned
 * bytes pass ensureValidBinarySolanaTx. Any thrown error, from the request, the body or the check,
 * becomes false through runCatching.
 */
package com.example.data.repository

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Pide a PumpPortal una TX de compra de prueba y comprueba que sea una TX binaria válida. */
internal suspend fun PumpPortalRepository.curveBuyProbeCall(
    walletPublicAddress: String,
    cleanMint: String,
    poolParam: String
): Boolean =
    runCatching {
        val body = JSONObject().apply {
            put("publicKey", walletPublicAddress)
            put("action", "buy")
            put("mint", cleanMint)
            put("amount", 0.005)
            // The flag is sent as the string "true", not a JSON boolean.
            put("denominatedInSol", "true")
            put("slippage", 8)
            put("priorityFee", 0.0001)
            put("pool", poolParam)
        }
        val rb = body.toString().toRequestBody(PumpPortalRepository.JSON_MEDIA)
        val resp = api.buildLocalTransaction(rb)
        // The result is true only if this check finishes without throwing.
        ensureValidBinarySolanaTx(resp.bytes())
        true
    }.getOrDefault(false)
