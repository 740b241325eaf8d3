/*
 * Checks, before funds are committed, that a given amount of an EVM token can be quoted back out.
 * It first asks the KyberSwap aggregator for a route selling that amount. Only if that fails, and
 * both wallet addresses are given, it asks LI.FI through the repository for a token-to-SOL quote.
 * The first probe with a positive output amount is returned as a SolToBscQuoteInfo. Any exception
 * inside a probe, including network or JSON errors, is captured by runCatching and passes control
 * to the next step, ending in a failure result.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Round-trip exit probe for an EVM token: checks for a KyberSwap reverse sell route back to the native coin,
 * then for a LI.FI token→SOL withdrawal quote. Returns a failure if neither exit route quotes a non-zero output.
 */
class VerifyEvmTokenSellableAndWithdrawable(
    private val repository: BscRpcRepository
) {

    suspend operator fun invoke(
        tokenAddressHex: String,
        chainKey: String,
        estimatedTokensOutDecimal: Double,
        fromBscAddress: String,
        toSolAddress: String
    ): Result<SolToBscQuoteInfo> {
        val tAddr = tokenAddressHex.trim()
        val label = repository.chainLabel(chainKey)
        val chainPath = repository.kyberChainSlug(chainKey)
        val chainIdStr = repository.chainNumericIdStr(chainKey)
        if (!EvmBscCrypto.isValidEvmAddress(tAddr)) {
            return Result.failure(IllegalArgumentException("Invalid $label contract address."))
        }

        // Decimals are clamped to 0..18 so the power of ten stays bounded; a reported 24 becomes
        // 18.
        val decimals = repository.fetchBep20Decimals(tAddr, chainKey).toInt().coerceIn(0, 18)
        // A zero or negative estimate falls back to 100 tokens so the probe still asks for a real
        // quote.
        val safeDecAmt = if (estimatedTokensOutDecimal > 0.0) estimatedTokensOutDecimal else 100.0
        // For example, 2.5 tokens at 6 decimals gives 2500000 atomic units; toBigInteger
        // truncates, and the floor of one keeps a tiny fraction from becoming a zero-amount
        // request.
        val tokenAmountAtomic = BigDecimal.valueOf(safeDecAmt)
            .multiply(BigDecimal.TEN.pow(decimals))
            .toBigInteger()
            .coerceAtLeast(BigInteger.ONE)

        // Layer 1: KyberSwap Reverse-Sell Route Probe
        val kyberSellProbe = runCatching {
            val encToken = URLEncoder.encode(tAddr, "UTF-8")
            val url = "https://aggregator-api.kyberswap.com/$chainPath/api/v1/routes?tokenIn=$encToken&tokenOut=0xEeeeeEeeeEeEeeEeEeEeeEEEeeeeEeeeeeeeEEeE&amountIn=$tokenAmountAtomic"
            val resp = JSONObject(repository.getUrl(url))
            val routeData = resp.optJSONObject("data")?.optJSONObject("routeSummary")
                ?: throw IllegalStateException("KyberSwap $label reverse sell route missing")
            
            // A missing or non-numeric amountOut parses as zero and is treated the same as no
            // route.
            val expectedNativeOut = routeData.optString("amountOut").toBigIntegerOrNull() ?: BigInteger.ZERO
            if (expectedNativeOut <= BigInteger.ZERO) {
                throw IllegalStateException("KyberSwap $label reverse sell returned 0 output")
            }
            
            // The output is scaled down by 10^18 and converted to Double, so very large amounts
            // lose precision.
            SolToBscQuoteInfo(
                "KyberSwap $label Exit Verified",
                0.25,
                expectedNativeOut.toDouble() / 1e18
            )
        }
        if (kyberSellProbe.isSuccess) {
            return kyberSellProbe
        }

        // Layer 2: LI.FI Reverse-Withdrawal Quote (Token -> SOL)
        if (fromBscAddress.isNotBlank() && toSolAddress.isNotBlank()) {
            val lifiReverseProbe = runCatching {
                val solNative = "11111111111111111111111111111111"
                val backUrl = repository.buildLifiQuoteUrl(
                    chainIdStr,
                    "SOL",
                    tAddr,
                    solNative,
                    tokenAmountAtomic.toString(),
                    fromBscAddress.trim(),
                    toSolAddress.trim(),
                    0.12
                )
                val backResp = JSONObject(repository.getUrl(backUrl))
                val backEstimate = backResp.optJSONObject("estimate")
                    ?: throw IllegalStateException("LI.FI $label→SOL reverse quote missing")
                
                // The check uses toAmountMin, so only the minimum quoted output must be positive.
                val expectedSolLamports = backEstimate.optString("toAmountMin").toBigIntegerOrNull() ?: BigInteger.ZERO
                if (expectedSolLamports <= BigInteger.ZERO) {
                    throw IllegalStateException("LI.FI $label→SOL reverse quote returned 0 SOL")
                }
                
                SolToBscQuoteInfo(
                    "LI.FI $label→SOL Exit Verified",
                    0.45,
                    expectedSolLamports.toDouble() / 1e9
                )
            }
            // If this probe fails, its error and the KyberSwap error are both dropped in favour of
            // the generic failure below.
            if (lifiReverseProbe.isSuccess) {
                return lifiReverseProbe
            }
        }

        // Neither exit route produced a usable quote.
        return Result.failure(IllegalStateException("Trapped-Funds Block on $label: Unable to verify reverse sell or withdrawal quote (KyberSwap & LI.FI exit routes unavailable)."))
    }
}
