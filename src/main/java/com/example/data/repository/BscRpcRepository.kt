package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import kotlin.math.pow

class BscRpcRepository {

    /**
     * Providers are tried in a fixed order, and the first one that reports a usable status wins.
     * If a provider throws or finds nothing, the next one is tried. If none match, a generic
     * explorer result is returned, so this never throws for an unknown hash.
     */
    suspend fun queryBridgeOrderStatus(txHash: String, toChainId: String = "56"): BridgeOrderStatus = withContext(Dispatchers.IO) {
        val sig = txHash.trim()
        // Hashes with these prefixes are answered locally without any network call, and
        // isCompleted is false.
        if (sig.isBlank() || sig.startsWith("bsc_zero") || sig.startsWith("onchain_") || sig.startsWith("sim_")) {
            return@withContext BridgeOrderStatus(sig, "Unknown", "N/A", "Not a bridge transaction", false)
        }

        // 1. LI.FI status
        val lifiUrls = listOf(
            "https://li.quest/v1/status?txHash=${enc(sig)}&fromChain=SOL&toChain=${enc(toChainId)}",
            "https://li.quest/v1/status?txHash=${enc(sig)}"
        )
        // The query with chain hints is tried first and the bare hash second. An unparsable
        // response skips to the next URL. A blank or NOT_FOUND status falls through to the next
        // URL and then to Mayan.
        for (lifiUrl in lifiUrls) {
            val lifiJs = runCatching { JSONObject(getUrl(lifiUrl)) }.getOrNull() ?: continue
            val status = lifiJs.optString("status").trim()
            if (status.isNotBlank() && !status.equals("NOT_FOUND", ignoreCase = true)) {
                val subStatus = lifiJs.optString("substatus").trim()
                val msg = lifiJs.optString("substatusMessage").trim()
                val tool = lifiJs.optString("tool").trim().ifBlank { "LI.FI" }
                val explorer = lifiJs.optString("lifiExplorerLink").trim().ifBlank {
                    "https://scan.li.fi/tx/$sig"
                }
                val receiving = lifiJs.optJSONObject("receiving")
                val recvToken = receiving?.optJSONObject("token")
                val recvTokenAddr = (recvToken?.optString("address") ?: "").trim()
                val recvSym = (recvToken?.optString("symbol") ?: "").trim()
                // Missing decimals default to 18, the same as when there is no token object.
                val recvDec = recvToken?.optInt("decimals", 18) ?: 18
                val amountStr = receiving?.optString("amount")?.toDoubleOrNull()
                // The raw amount is in base units and is scaled by decimals clamped to 0..18. For
                // example, "1500000" with 6 decimals gives 1.5. A zero, negative or non-numeric
                // amount yields null, so no figure is shown.
                val recvAmt = amountStr?.let { a -> if (a > 0) a / (10.0.pow(recvDec.coerceIn(0, 18))) else null }
                val recvUsd = (receiving?.optString("amountUSD") ?: "").trim()
                val recvUsdNum = recvUsd.toDoubleOrNull()
                val recvChainId = (receiving?.optString("chainId") ?: "").trim()
                val recvTxHash = (receiving?.optString("txHash") ?: "").trim()
                val isDone = status.equals("DONE", ignoreCase = true)
                val details = buildString {
                    append("Bridge: $tool • Status: $status")
                    if (subStatus.isNotBlank()) append(" ($subStatus)")
                    if (msg.isNotBlank()) append(" — $msg")
                    if (recvSym.isNotBlank()) {
                        append(" | Received: ")
                        if (recvAmt != null) append("${String.format(Locale.US, "%.4f", recvAmt)} ")
                        append(recvSym)
                        if (recvUsd.isNotBlank()) append(" ($$recvUsd)")
                        if (recvChainId.isNotBlank()) append(" on chain $recvChainId")
                    }
                    // Only the first 14 characters of the destination hash are shown. The full
                    // hash is kept in destTxHash.
                    if (recvTxHash.isNotBlank()) append(" | DestTx: ${recvTxHash.take(14)}...")
                }
                return@withContext BridgeOrderStatus(
                    orderId = sig,
                    provider = "LI.FI ($tool)",
                    status = if (subStatus.isNotBlank()) "$status/$subStatus" else status,
                    details = details,
                    isCompleted = isDone,
                    explorerUrl = explorer,
                    targetTokenAddress = recvTokenAddr.takeIf { EvmBscCrypto.isValidEvmAddress(it) },
                    targetTokenSymbol = recvSym.takeIf { it.isNotBlank() },
                    targetAmount = recvAmt,
                    targetAmountUsd = recvUsdNum,
                    destTxHash = recvTxHash.takeIf { it.isNotBlank() }
                )
            }
        }

        // 2. Mayan Explorer
        runCatching {
            val url = "https://explorer-api.mayan.finance/v3/swap/trx/${enc(sig)}"
            val js = JSONObject(getUrl(url))
            val clientStatus = js.optString("clientStatus").trim()
            val rawStatus = js.optString("status").trim()
            if (clientStatus.isNotBlank() || rawStatus.isNotBlank()) {
                // clientStatus takes precedence. The raw status is only appended to details when
                // it differs.
                val status = if (clientStatus.isNotBlank()) clientStatus else rawStatus
                val toSym = js.optString("toTokenSymbol").trim()
                val toAddr = js.optString("toTokenAddress").trim()
                val toAmt = js.optString("toAmount").toDoubleOrNull()
                val fromAmt = js.optString("fromAmount").trim()
                val refundHash = js.optString("refundTxHash").trim()
                val destHash = js.optString("destTxHash").trim()
                val completed = status.equals("COMPLETED", ignoreCase = true)
                val details = buildString {
                    append("Mayan Status: $status")
                    if (rawStatus.isNotBlank() && rawStatus != status) append(" ($rawStatus)")
                    if (fromAmt.isNotBlank()) append(" • Sent $fromAmt SOL")
                    if (toSym.isNotBlank()) {
                        append(" → ")
                        append(toSym)
                    }
                    if (refundHash.isNotBlank()) append(" • Refunded Tx: ${refundHash.take(14)}...")
                    if (destHash.isNotBlank()) append(" • Dest Tx: ${destHash.take(14)}...")
                    // These are substring matches, so variants such as "REFUNDED" or "FAILED" also
                    // add the refund hint.
                    if (status.contains("INPROGRESS", ignoreCase = true) || status.contains("REFUND", ignoreCase = true) || status.contains("FAIL", ignoreCase = true)) {
                        append(" • Open Mayan Explorer to claim/verify refund.")
                    }
                }
                return@withContext BridgeOrderStatus(
                    orderId = sig,
                    provider = "Mayan Bridge",
                    status = status,
                    details = details,
                    isCompleted = completed,
                    explorerUrl = "https://explorer.mayan.finance/swap/$sig",
                    targetTokenAddress = toAddr.takeIf { EvmBscCrypto.isValidEvmAddress(it) },
                    targetTokenSymbol = toSym.takeIf { it.isNotBlank() },
                    targetAmount = toAmt,
                    destTxHash = destHash.takeIf { it.isNotBlank() }
                )
            }
        }

        // 3. Relay
        runCatching {
            val url = "https://api.relay.link/requests/v2?hash=${enc(sig)}"
            val js = JSONObject(getUrl(url))
            val requests = js.optJSONArray("requests")
            // Only the first request is read, even when the hash matches several.
            if (requests != null && requests.length() > 0) {
                val reqObj = requests.optJSONObject(0)
                val status = (reqObj?.optString("status") ?: "").trim()
                val requestId = (reqObj?.optString("id") ?: "").trim()
                if (status.isNotBlank() && status.isNotBlank()) {
                    val statusUpper = status.uppercase()
                    return@withContext BridgeOrderStatus(
                        orderId = sig,
                        provider = "Relay Bridge",
                        status = statusUpper,
                        details = "Relay Bridge Status: $status${if (status.equals("refund", true) || status.equals("failure", true)) " — Refund routed back to your Solana wallet (check SOL/WSOL/USDC)." else ""}",
                        isCompleted = status.equals("success", ignoreCase = true),
                        explorerUrl = if (requestId.isNotBlank()) "https://relay.link/transaction/$requestId" else "https://relay.link/transaction/$sig"
                    )
                }
            }
        }

        // 4. deBridge
        runCatching {
            val url = "https://dln.debridge.finance/v1.0/dln/tx/${enc(sig)}/order-ids"
            val js = JSONObject(getUrl(url))
            val orderIds = js.optJSONArray("orderIds")
            if (orderIds != null && orderIds.length() > 0) {
                // Only the first order id is used.
                val orderId = orderIds.optString(0)
                // check order status
                val statusUrl = "https://dln.debridge.finance/v1.0/dln/order/$orderId/status"
                // If the status lookup fails, the order is still reported, with status "Created",
                // instead of falling through to the fallback.
                val statusJs = runCatching { JSONObject(getUrl(statusUrl)) }.getOrNull()
                val status = statusJs?.optString("status") ?: "Created"
                return@withContext BridgeOrderStatus(
                    orderId = sig,
                    provider = "deBridge DLN",
                    status = status,
                    details = "deBridge Order #$orderId: $status",
                    isCompleted = status.equals("Fulfilled", ignoreCase = true) || status.equals("ClaimedUnlock", ignoreCase = true),
                    explorerUrl = "https://app.debridge.finance/order?orderId=$orderId"
                )
            }
        }

        // The fallback is never marked completed. It only points to an explorer for manual
        // checking.
        BridgeOrderStatus(
            orderId = sig,
            provider = "LI.FI / Solscan",
            status = "CHECK_EXPLORER",
            details = "Tap Open Tracker to inspect full tx $sig on LI.FI Scan & Solscan (check if refunded as SOL/WSOL/USDC or pending claim).",
            isCompleted = false,
            explorerUrl = "https://scan.li.fi/tx/$sig"
        )
    }

}
