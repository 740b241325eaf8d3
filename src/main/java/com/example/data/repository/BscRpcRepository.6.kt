package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import com.example.data.wallet.SolanaDevWalletManager
import java.math.BigInteger
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BscRpcRepository {

    // Sells a BSC/Base token: bridges to SOL (LI.FI, then deBridge), then tries KyberSwap to the native
    // coin and to stablecoins, then direct Uniswap V2 style router exits.
    suspend fun sellBscTokenToSolOrBnb(
        walletManager: SolanaDevWalletManager?,
        bscAddress: String,
        solAddress: String,
        bscTokenAddress: String,
        percentToSell: Int,
        slippagePct: Int,
        bnbPriceUsd: Double,
        chainKey: String,
        isForceSell: Boolean
    ): Result<BscSellExecutionResult> = withContext(Dispatchers.IO) {
        val chainLabel = chainLabel(chainKey)
        val chainNumericId = chainNumericIdStr(chainKey)
        val evmChainId = EvmBscCrypto.resolveEvmChainId(chainKey)
        val isBase = isBaseChain(chainKey)
        val kyberSlug = kyberChainSlug(chainKey)
        val nativeSymbol = if (isBase) "ETH" else "BNB"
        // For BNB, a price of 10 or less is treated as unusable and replaced by the fixed
        // fallback. Base always uses its fixed value.
        val chainNativePriceUsd = if (isBase) 2650.0 else if (bnbPriceUsd > 10.0) bnbPriceUsd else 610.0
        val bscUsdtAddress = "0x55d398326f99059fF775485246999027B3197955"
        val usdcAddress = if (isBase) "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913" else "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d"
        val nativeOut = "0xEeeeeEeeeEeEeeEeEeEeeEEEeeeeEeeeeeeeEEeE"
        val cleanTokenAddress = bscTokenAddress.trim()

        // Checked before any network call, so a missing signer never triggers a balance lookup.
        if (walletManager == null || !EvmBscCrypto.isValidEvmAddress(bscAddress)) {
            return@withContext Result.failure(IllegalStateException("$chainLabel signing wallet unavailable."))
        }

        // A failed first balance read aborts the sell. After the 450 ms retry, a failed read
        // counts as zero.
        var atomicTotal = fetchBep20BalanceAtomic(bscAddress, cleanTokenAddress, chainKey).getOrElse { return@withContext Result.failure(it) }
        if (atomicTotal <= BigInteger.ZERO) {
            delay(450)
            atomicTotal = fetchBep20BalanceAtomic(bscAddress, cleanTokenAddress, chainKey).getOrDefault(BigInteger.ZERO)
        }
        if (atomicTotal <= BigInteger.ZERO) {
            return@withContext Result.failure(IllegalStateException("$chainLabel token balance is 0 (cross-chain bridge settlement is still arriving at $bscAddress)."))
        }

        val cleanPct = percentToSell.coerceIn(1, 100)
        // Partial sells round down. For example, a total of 1,000 at 33% gives 330.
        val atomicAmount = if (cleanPct >= 100) atomicTotal else atomicTotal.multiply(BigInteger.valueOf(cleanPct.toLong())).divide(BigInteger.valueOf(100))
        // Floored at one unit so a tiny balance still sells something. A total of 5 at 10% gives
        // 0, which becomes 1.
        val safeAtomicAmount = atomicAmount.max(BigInteger.ONE)

        // A forced sell at 20% tries [35, 65, 90]. A normal sell at 50% tries [35, 45]. At 45% the
        // duplicate collapses to [45].
        val slippageAttempts = if (isForceSell) {
            listOf(maxOf(slippagePct, 35), 65, 90).distinct()
        } else {
            listOf(slippagePct.coerceIn(5, 35), 45).distinct()
        }

        var lastError: Throwable? = null

        suspend fun checkBalanceClearedOnChain(): Boolean {
            val postBal = fetchBep20BalanceAtomic(bscAddress, cleanTokenAddress, chainKey).getOrNull() ?: return false
            val clearThreshold = atomicTotal.divide(BigInteger.valueOf(20)).max(BigInteger.ONE)
            return postBal < clearThreshold
        }

        // Returns a successful result, or null after recording the last failure.
        suspend fun tryBridgeToSol(): Result<BscSellExecutionResult>? {
            // A blank SOL address skips bridging without recording an error.
            if (solAddress.isBlank()) return null
            // Converted to a fraction. For example, 20 becomes 0.20. Forced sells always use 0.45.
            val bridgeSlipPct = if (isForceSell) 0.45 else slippagePct.coerceIn(5, 35).toDouble() / 100.0
            val lifiResult = runCatching {
                val url = buildLifiQuoteUrl(chainNumericId, "SOL", cleanTokenAddress, "11111111111111111111111111111111", safeAtomicAmount.toString(), bscAddress.trim(), solAddress.trim(), bridgeSlipPct)
                val root = JSONObject(getUrl(url))
                val estimate = root.optJSONObject("estimate")
                val spender = estimate?.optString("approvalAddress")?.trim().orEmpty()
                // An approval is sent only when the quote names a valid spender. A failed approval
                // aborts this route.
                if (EvmBscCrypto.isValidEvmAddress(spender)) ensureBep20Allowance(walletManager, bscAddress, cleanTokenAddress, spender, safeAtomicAmount, chainKey).getOrThrow()
                val txReq = root.optJSONObject("transactionRequest") ?: throw IllegalStateException("LI.FI $chainLabel→SOL route missing transactionRequest")
                val txHash = signAndSendBscTxRequest(walletManager, bscAddress, txReq, chainKey).getOrThrow()
                val solOutUsd = estimate?.optString("toAmountUSD")?.toDoubleOrNull() ?: 0.0
                BscSellExecutionResult(txHash, "LI.FI $chainLabel→SOL Exit", solOutUsd)
            }
            if (lifiResult.isSuccess) return lifiResult
            // LI.FI's failure is kept in case deBridge also fails.
            lastError = lifiResult.exceptionOrNull()

            val dlnResult = runCatching {
                val url = buildDeBridgeCreateTxUrl(chainNumericId, "7565164", cleanTokenAddress, "11111111111111111111111111111111", safeAtomicAmount.toString(), solAddress.trim(), bscAddress.trim(), solAddress.trim())
                val root = JSONObject(getUrl(url))
                val tx = root.optJSONObject("tx") ?: throw IllegalStateException("deBridge $chainLabel→SOL missing tx")
                val spender = tx.optString("allowanceTarget").trim()
                if (EvmBscCrypto.isValidEvmAddress(spender)) ensureBep20Allowance(walletManager, bscAddress, cleanTokenAddress, spender, safeAtomicAmount, chainKey).getOrThrow()
                val txHash = signAndSendBscTxRequest(walletManager, bscAddress, tx, chainKey).getOrThrow()
                val estimation = root.optJSONObject("estimation")
                val toAmountRaw = estimation?.optJSONObject("dstChainTokenOut")?.optString("amount")?.toDoubleOrNull() ?: 0.0
                BscSellExecutionResult(txHash, "deBridge DLN $chainLabel→SOL", (toAmountRaw / 1e9) * 185.0)
            }
            if (dlnResult.isSuccess) return dlnResult
            lastError = dlnResult.exceptionOrNull()
            return null
        }

        suspend fun executeKyberSwapPair(
            slug: String,
            label: String,
            manager: SolanaDevWalletManager,
            ownerAddress: String,
            chain: String,
            forceSell: Boolean,
            chainId: Long,
            nativePriceUsd: Double,
            tokenIn: String,
            tokenOut: String,
            amountIn: BigInteger,
            slipPct: Int,
            routeLabel: String
        ): Result<BscSellExecutionResult> = runCatching {
            val encodedIn = URLEncoder.encode(tokenIn, "UTF-8")
            val encodedOut = URLEncoder.encode(tokenOut, "UTF-8")
            val routesUrl = "https://aggregator-api.kyberswap.com/$slug/api/v1/routes?tokenIn=$encodedIn&tokenOut=$encodedOut&amountIn=$amountIn"
            val routesRoot = JSONObject(getUrl(routesUrl))
            val data = routesRoot.optJSONObject("data") ?: throw IllegalStateException("KyberSwap $label route unavailable")
            val routeSummary = data.optJSONObject("routeSummary") ?: throw IllegalStateException("KyberSwap missing routeSummary")
            val routerAddress = data.optString("routerAddress").trim()
            if (EvmBscCrypto.isValidEvmAddress(routerAddress)) ensureBep20Allowance(manager, ownerAddress, tokenIn, routerAddress, amountIn, chain).getOrThrow()

            val buildBody = JSONObject()
            buildBody.put("routeSummary", routeSummary)
            buildBody.put("sender", ownerAddress.trim())
            buildBody.put("recipient", ownerAddress.trim())
            // Clamped to 3..95 and then multiplied by 100, so 35% is sent as 3500.
            buildBody.put("slippageTolerance", slipPct.coerceIn(3, 95) * 100)
            val buildRoot = JSONObject(postJson("https://aggregator-api.kyberswap.com/$slug/api/v1/route/build", buildBody))
            val buildData = buildRoot.optJSONObject("data") ?: throw IllegalStateException("KyberSwap build failed")
            val calldata = buildData.optString("data").trim()
            // The router from the build response wins. The one from the route response is the
            // fallback.
            val txRouter = buildData.optString("routerAddress").ifBlank { routerAddress }.trim()
            if (calldata.isBlank() || !EvmBscCrypto.isValidEvmAddress(txRouter)) {
                throw IllegalStateException("Invalid KyberSwap $label build calldata")
            }

            val (nonce, baseGas) = fetchNonceAndGasPrice(ownerAddress, chain).getOrThrow()
            // Forced sells bid 20% above the quoted gas price, rounded down. For example,
            // 5,000,000,000 becomes 6,000,000,000.
            val adjustedGas = if (forceSell) baseGas.multiply(BigInteger.valueOf(120)).divide(BigInteger.valueOf(100)) else baseGas
            // Quoted gas plus 30%, bounded to a sane range
            val gasLimit = (buildData.optString("gas").toBigIntegerOrNull()?.multiply(BigInteger.valueOf(130))?.divide(BigInteger.valueOf(100)) ?: BigInteger.valueOf(360000))
                .coerceIn(BigInteger.valueOf(130000), BigInteger.valueOf(1050000))
            // A quoted 200,000 gas becomes 260,000. A quoted 900,000 would be 1,170,000 and is
            // capped at 1,050,000. Missing gas uses 360,000. The value is zero because only the
            // token is spent.
            val rawHex = manager.signBscTransactionHex(nonce, adjustedGas, gasLimit, txRouter, BigInteger.ZERO, calldata, chainId).getOrThrow()
            val txHash = broadcastRawTransaction(rawHex, true, chain).getOrThrow()

            val amountOut = routeSummary.optString("amountOut").toDoubleOrNull() ?: 0.0
            // For native output, USD is computed from the 18-decimal amount times the native
            // price. Other outputs use the route's own USD figure.
            val outUsd = if (tokenOut.equals(nativeOut, ignoreCase = true)) {
                amountOut / 1e18 * nativePriceUsd
            } else {
                routeSummary.optString("amountOutUsd").toDoubleOrNull() ?: 0.0
            }
            BscSellExecutionResult(txHash, routeLabel, outUsd)
        }

        suspend fun tryDirectExit(routerAddr: String, routerName: String, path: List<String>): Result<BscSellExecutionResult> = runCatching {
            val (nonce, baseGas) = fetchNonceAndGasPrice(bscAddress, chainKey).getOrThrow()
            // Direct exits bid 25% above the quoted gas price when forced.
            val adjustedGas = if (isForceSell) baseGas.multiply(BigInteger.valueOf(125)).divide(BigInteger.valueOf(100)) else baseGas
            // The deadline is Unix seconds, ten minutes after signing.
            val deadline = (System.currentTimeMillis() / 1000) + 600L
            // A minimum output of 1 accepts any non-zero amount the pool returns.
            val calldata = EvmBscCrypto.encodeUniswapV2SwapExactTokensForEthSupportingFeeData(safeAtomicAmount, BigInteger.ONE, path, bscAddress.trim(), deadline)
            // Gas limit is fixed here, since no quote is available for direct router calls.
            val rawHex = walletManager.signBscTransactionHex(nonce, adjustedGas, BigInteger.valueOf(420000), routerAddr, BigInteger.ZERO, calldata, evmChainId).getOrThrow()
            val txHash = broadcastRawTransaction(rawHex, true, chainKey).getOrThrow()
            // The hop count is path length minus one, so a three-address path is labelled 2-Hop.
            BscSellExecutionResult(txHash, "$routerName (${path.size - 1}-Hop Tax-Safe Exit→$nativeSymbol)", 0.0)
        }

        // 1. Cross-Chain Bridge to SOL
        if (!isForceSell) {
            // Normal sells bridge first. Forced sells skip ahead to the DEX routes and bridge only
            // at the end.
            tryBridgeToSol()?.let { return@withContext it }
        }

        // 2. Tiered DEX Fanout
        for (tierSlip in slippageAttempts) {
            // The first successful tier returns from the whole function. A failure records its
            // error and moves to the next slippage tier.
            kyberSwapResult@ run {
                val routeLabel = "KyberSwap $chainLabel→$nativeSymbol ($tierSlip%)"
                val kyberResult = executeKyberSwapPair(kyberSlug, chainLabel, walletManager, bscAddress, chainKey, isForceSell, evmChainId, chainNativePriceUsd, cleanTokenAddress, nativeOut, safeAtomicAmount, tierSlip, routeLabel)
                if (kyberResult.isSuccess) return@withContext kyberResult
                lastError = kyberResult.exceptionOrNull()
            }
        }

        // 3. Stablecoin pivot via KyberSwap
        val stableCoins = if (isBase) {
            listOf(usdcAddress to "USDC")
        } else {
            listOf(
                "0x55d398326f99059fF775485246999027B3197955" to "USDT",
                "0xe9e7CEA3DedcA5984780Bafc599bD69ADd087D56" to "BUSD",
                usdcAddress to "USDC"
            )
        }
        for ((stableAddress, stableSymbol) in stableCoins) {
            // A stablecoin that is the token being sold is skipped.
            if (cleanTokenAddress.equals(stableAddress, ignoreCase = true)) continue
            // This ignores slippagePct and uses a fixed tolerance per mode.
            val pivotSlip = if (isForceSell) 85 else 35
            val routeLabel = "KyberSwap Force $chainLabel→$stableSymbol"
            val stableResult = executeKyberSwapPair(kyberSlug, chainLabel, walletManager, bscAddress, chainKey, isForceSell, evmChainId, chainNativePriceUsd, cleanTokenAddress, stableAddress, safeAtomicAmount, pivotSlip, routeLabel)
            if (stableResult.isSuccess) return@withContext stableResult
            lastError = stableResult.exceptionOrNull()
        }

        // 4. Pure Uniswap V2 Simple-Hop Exit Routes
        val directRouters = if (isBase) {
            listOf(
                Triple("0x4752ba5DBc23f44D87826276BF6Fd6b1C372aD24", "UniswapV2 Base", listOf(
                    listOf(cleanTokenAddress, "0x4200000000000000000000000000000000000006"),
                    listOf(cleanTokenAddress, usdcAddress, "0x4200000000000000000000000000000000000006")
                )),
                Triple("0x327Df1E6de05895d2ab08513aaDD9313Fe505d86", "BaseSwapV2", listOf(
                    listOf(cleanTokenAddress, "0x4200000000000000000000000000000000000006"),
                    listOf(cleanTokenAddress, usdcAddress, "0x4200000000000000000000000000000000000006")
                ))
            )
        } else {
            listOf(
                Triple("0x10ED43C718714eb63d5aA57B78B54704E256024E", "PancakeSwapV2 Force", listOf(
                    listOf(cleanTokenAddress, "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"), // Token -> WBNB
                    listOf(cleanTokenAddress, bscUsdtAddress, "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"), // Token -> USDT -> WBNB
                    listOf(cleanTokenAddress, usdcAddress, "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c") // Token -> USDC -> WBNB
                ))
            )
        }

        for ((routerAddr, routerName, paths) in directRouters) {
            // One approval per router covers all of its paths. If the approval fails, every path
            // on that router is skipped.
            val allowanceResult = ensureBep20Allowance(walletManager, bscAddress, cleanTokenAddress, routerAddr, safeAtomicAmount, chainKey)
            if (allowanceResult.isFailure) {
                lastError = allowanceResult.exceptionOrNull()
                continue
            }
            for (path in paths) {
                val directResult = tryDirectExit(routerAddr, routerName, path)
                if (directResult.isSuccess) return@withContext directResult
                lastError = directResult.exceptionOrNull()
            }
        }

        // 5. Forced sells try the SOL bridge as the last resort
        if (isForceSell) {
            tryBridgeToSol()?.let { return@withContext it }
        }

        // Only the most recently recorded failure is reported. Earlier route errors are
        // overwritten.
        Result.failure(IllegalStateException("$chainLabel force-sell failed across all routes: ${lastError?.localizedMessage ?: "No exit route"}"))
    }

}
