/*
 * Quotes a swap from native SOL into a token on the chain picked by chainKey, and runs on the IO
 * dispatcher. It asks LI.FI first and returns that quote if the request and parsing succeed.
 * Otherwise it asks deBridge DLN. Both paths turn the raw output amount into token units using its
 * decimals and never report fees below 0.25 USD. If both fail, the failure message prefers LI.FI's
 * error.
 */
package com.example.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.pow
import kotlin.math.roundToLong

suspend fun BscRpcRepository.probeSolToBscRouteQuote(
    solAmount: Double,
    slippagePct: Int,
    chainKey: String,
    toBscTokenAddress: String,
    fromSolAddress: String,
    toBscAddress: String
): Result<SolToBscQuoteInfo> = withContext(Dispatchers.IO) {
    // One SOL is 1e9 lamports, and the floor is 1,000,000 lamports: 0.0004 SOL gives 400,000,
    // which becomes 1,000,000, and zero or negative input is also raised to it.
    val lamports = (solAmount * 1_000_000_000.0).roundToLong().coerceAtLeast(1_000_000L)
    // Slippage is clamped to 1–25 percent and then made a fraction: 50 becomes 0.25 and 0 becomes
    // 0.01.
    val slip = slippagePct.coerceIn(1, 25).toDouble() / 100.0
    val toChainId = chainNumericIdStr(chainKey)
    val chainLabelStr = chainLabel(chainKey)

    // Try LI.FI first; the all-ones address stands for native SOL.
    val lifiResult = kotlin.runCatching {
        val url = buildLifiQuoteUrl(
            fromChain = "SOL",
            toChain = toChainId,
            fromToken = "11111111111111111111111111111111",
            toToken = toBscTokenAddress.trim(),
            fromAmount = lamports.toString(),
            fromAddress = fromSolAddress.trim(),
            toAddress = toBscAddress.trim(),
            slippageDecimal = slip
        )
        val obj = JSONObject(getUrl(url))
        val est = obj.optJSONObject("estimate") ?: error("LI.FI quote missing estimate")
        // A missing or non-numeric toAmountMin becomes 0 instead of failing the LI.FI path.
        val outMin = est.optString("toAmountMin").toDoubleOrNull() ?: 0.0
        val toTokenObj = obj.optJSONObject("action")?.optJSONObject("toToken")
        val dec = toTokenObj?.optInt("decimals", 18) ?: 18
        // Decimals are clamped to 0–18, so a raw 1500000000000000000 with 18 decimals gives 1.5.
        val outputHuman = outMin / 10.0.pow(dec.coerceIn(0, 18))

        // Fee and gas costs add up their amountUSD values, and entries that are not objects or not
        // numeric add 0.
        var totalFees = 0.0
        est.optJSONArray("feeCosts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val f = arr.optJSONObject(i) ?: continue
                totalFees += f.optString("amountUSD").toDoubleOrNull() ?: 0.0
            }
        }
        est.optJSONArray("gasCosts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val g = arr.optJSONObject(i) ?: continue
                totalFees += g.optString("amountUSD").toDoubleOrNull() ?: 0.0
            }
        }

        val routeLabel = "LI.FI SOL→$chainLabelStr"
        SolToBscQuoteInfo(
            provider = routeLabel,
            estimatedBridgeAndGasUsd = totalFees.coerceAtLeast(0.25),
            estimatedTokensOutDecimal = outputHuman
        )
    }
    // Any exception in the block above, from the network, JSON or the missing estimate, falls
    // through to deBridge.
    if (lifiResult.isSuccess) return@withContext lifiResult

    // Fall back to deBridge DLN; 7565164 is deBridge's chain id for Solana.
    val deBridgeResult = kotlin.runCatching {
        val url = buildDeBridgeCreateTxUrl(
            srcChainId = "7565164",
            dstChainId = toChainId,
            srcTokenIn = "11111111111111111111111111111111",
            dstTokenOut = toBscTokenAddress.trim(),
            amountIn = lamports.toString(),
            recipient = toBscAddress.trim(),
            srcAuthority = fromSolAddress.trim(),
            dstAuthority = toBscAddress.trim()
        )
        val obj = JSONObject(getUrl(url))
        // A missing amount becomes an empty string, which parses to an output of 0.
        val outRaw = obj.optJSONObject("estimation")
            ?.optJSONObject("dstChainTokenOut")
            ?.optString("amount") ?: ""
        val dec = obj.optJSONObject("estimation")
            ?.optJSONObject("dstChainTokenOut")
            ?.optInt("decimals", 18) ?: 18
        val outputHuman = (outRaw.toDoubleOrNull() ?: 0.0) / 10.0.pow(dec.coerceIn(0, 18))
        // If totalFeeUsd is absent, 0.55 is used before the 0.25 floor is applied.
        val fees = obj.optJSONObject("estimation")
            ?.optJSONObject("costsDetails")
            ?.optString("totalFeeUsd")
            ?.toDoubleOrNull() ?: 0.55

        val routeLabel = "deBridge DLN SOL→$chainLabelStr"
        SolToBscQuoteInfo(
            provider = routeLabel,
            estimatedBridgeAndGasUsd = fees.coerceAtLeast(0.25),
            estimatedTokensOutDecimal = outputHuman
        )
    }
    if (deBridgeResult.isSuccess) return@withContext deBridgeResult

    // localizedMessage can be null, so the chain falls through to deBridge's message and then to
    // the generic text.
    val reason = lifiResult.exceptionOrNull()?.localizedMessage
        ?: deBridgeResult.exceptionOrNull()?.localizedMessage
        ?: "No SOL→$chainLabelStr cross-chain route available for token."
    Result.failure(IllegalStateException(reason))
}
