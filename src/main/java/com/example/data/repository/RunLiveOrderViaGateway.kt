/*
 * Places a live SOL perp order, either directly through executeDirectJupiterOnChainOrder when no
 * gateway URL is set, or through an HTTPS gateway. On the gateway path it posts an order JSON
 * carrying the wallet's public key, then takes back an unsigned transaction. It signs that
 * transaction with the wallet manager and broadcasts it via solanaRpcRepository. A failure at any
 * of these steps yields a failed Result; only cancellation is rethrown.
 */
package com.example.data.repository

import com.example.data.model.PerpSide
import com.example.data.model.PerpsVenue
import com.example.data.repository.SolPerpsRepository.LivePerpOrderResult
import com.example.data.wallet.SolanaDevWalletManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ——— execution: live transaction routing ——————————————————————————

/**
 * Performs live transactions by:
 *  (a) posting an order request to the user-configured Perps Gateway,
 *  (b) locally signing the returned Solana transaction payload via [SolanaDevWalletManager], and
 *  (c) broadcasting it on-chain through the Solana RPC layer.
 * A blank gateway URL falls back to a direct Jupiter on-chain order.
 */
internal suspend fun SolPerpsRepository.placeLiveOrderViaGateway(
    gatewayBaseUrl: String,
    venue: PerpsVenue,
    action: String,
    side: PerpSide,
    collateralSol: Double,
    markPriceUsd: Double,
    walletManager: SolanaDevWalletManager,
    closeFraction: Double,
    trackedCollateralMint: String,
    trackedTokenAmountAtomic: String,
    marketSymbol: String,
    targetLongMint: String,
    leverage: Double
): Result<LivePerpOrderResult> = withContext(Dispatchers.IO) {
    try {
        // Trailing slashes are dropped so that appending the default path never doubles a slash. A
        // value made only of spaces or slashes ends up blank.
        val cleanUrl = gatewayBaseUrl.trim().trimEnd('/')
        // A blank URL hands off to the direct on-chain order and returns its Result unchanged.
        if (cleanUrl.isBlank()) {
            return@withContext executeDirectJupiterOnChainOrder(
                venue = venue,
                action = action,
                side = side,
                collateralSol = collateralSol,
                markPriceUsd = markPriceUsd,
                walletManager = walletManager,
                closeFraction = closeFraction,
                trackedCollateralMint = trackedCollateralMint,
                trackedTokenAmountAtomic = trackedTokenAmountAtomic,
                marketSymbol = marketSymbol,
                targetLongMint = targetLongMint
            )
        }

        // The scheme check ignores case. Any other non-blank URL fails before the wallet is read
        // or any request is sent.
        if (!cleanUrl.startsWith("https://", ignoreCase = true)) {
            return@withContext Result.failure<LivePerpOrderResult>(
                IllegalStateException("Invalid Perps Gateway URL (must start with https:// or leave blank for Direct Jupiter on-chain swap).")
            )
        }

        val walletInfo = walletManager.getOrCreateWalletInfo()
        // A URL already ending in /order or /tx is used as given. Otherwise the default path is
        // appended, e.g. a base ending in /api becomes .../api/v1/perps/sol/order.
        val endpoint = if (cleanUrl.endsWith("/order") || cleanUrl.endsWith("/tx")) cleanUrl
                       else "$cleanUrl/v1/perps/sol/order"

        // Construct order payload
        val orderPayload = JSONObject().apply {
            // A blank market symbol is sent as SOL-PERP.
            put("market", marketSymbol.ifBlank { "SOL-PERP" })
            put("venue", venue.name)
            put("venueLabel", venue.label)
            put("routingBackend", venue.routingBackend)
            put("action", action)
            put("side", side.name.lowercase())
            put("collateralToken", "SOL")
            put("collateralSol", collateralSol)
            put("leverage", leverage)
            put("referenceMarkUsd", markPriceUsd)
            put("walletPublicKey", walletInfo.publicAddress)
        }

        // The response must be a JSON object; any other body throws in the constructor and becomes
        // a failed Result through the catch below.
        val responseText = httpPostJson(endpoint, orderPayload.toString())
        val buildResp = JSONObject(responseText)

        // The gateway returns the serialized Solana transaction to sign under one of several keys
        val unsignedTxBase64 = buildResp.optString("serializedTransaction")
            .ifBlank { buildResp.optString("transaction") }
            .ifBlank { buildResp.optString("unsignedTxBase64") }

        // The first non-blank value among serializedTransaction, transaction and unsignedTxBase64
        // is used. If none is present, the call stops with nothing signed or sent.
        if (unsignedTxBase64.isBlank()) {
            return@withContext Result.failure<LivePerpOrderResult>(
                IllegalStateException("Perps Gateway did not return a serialized Solana transaction to sign.")
            )
        }

        // 1. Sign the transaction locally
        val signResult = walletManager.signSerializedTransactionBase64(unsignedTxBase64)
        // Signing and broadcast failures are rewrapped as IllegalStateException carrying only the
        // original message.
        if (signResult.isFailure) {
            return@withContext Result.failure<LivePerpOrderResult>(
                IllegalStateException("Local Solana signing failed: ${signResult.exceptionOrNull()?.localizedMessage}")
            )
        }
        val signedTxBase64 = signResult.getOrThrow()

        // 2. Broadcast the signed transaction on-chain
        val broadcastResult = solanaRpcRepository.broadcastSignedTransactionBase64(
            signedTxBase64 = signedTxBase64,
            skipPreflight = false,
            waitForConfirmation = true
        )
        if (broadcastResult.isFailure) {
            return@withContext Result.failure<LivePerpOrderResult>(
                IllegalStateException("On-chain SOL-PERP broadcast failed: ${broadcastResult.exceptionOrNull()?.localizedMessage}")
            )
        }

        val txSignature = broadcastResult.getOrThrow()
        // The gateway's executionPriceUsd is used only when it is finite and positive. Missing,
        // NaN, zero or negative values fall back to markPriceUsd.
        val executionPriceUsd = buildResp.optDouble("executionPriceUsd", markPriceUsd).takeIf { it.isFinite() && it > 0 }
            ?: markPriceUsd

        Result.success(
            LivePerpOrderResult(
                txSignature = txSignature,
                executedPriceUsd = executionPriceUsd,
                venueLabel = "${venue.label} (Gateway)"
            )
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
