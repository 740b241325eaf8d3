/*
 * Starts six wallet and token lookups at once in one coroutine scope and packs their results into
 * an array with fixed positions. dayTradeFetchBlockReasons reads slots 0 to 3 by index with safe
 * casts, and turns each failed safety check into a reason string. Slot 4 is a pair of the SOL
 * balance and the amount of the token already held. Because all tasks share the scope, an
 * exception escaping any one of them cancels the rest and is thrown to the caller. A slot holding
 * null or an unexpected type yields no block reason.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradeConfig
import com.example.data.model.MemecoinMarketItem
import com.example.data.repository.HolderConcentrationSafety
import com.example.data.repository.RugCheckFastAudit
import com.example.data.repository.SellabilityProbeResult
import com.example.data.repository.SolanaScanApiClient
import com.example.data.repository.TokenMintSafety
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the pre-trade checks in parallel and returns their results as
 * [mint, holder, probe, rug, (balance to holding)].
 */
internal suspend fun MoonPulseViewModel.executeDayTradeFetches(
    pickedToken: MemecoinMarketItem,
    effectiveSolInvested: Ref.DoubleRef,
    cfg: DayTradeConfig,
    walletAddr: String,
    solRate: Double,
    needBalanceFetch: Boolean
): Array<Any?> = coroutineScope {
    // getOrNull turns a failed audit into null, which the block-reason check treats as not
    // blocking.
    val mintDef = async { SolanaScanApiClient.auditMintAuthority(pickedToken.tokenAddress).getOrNull() }
    val holderDef = async { SolanaScanApiClient.auditTokenHolders(pickedToken.tokenAddress).getOrNull() }
    val rugDef = async {
        pumpPortalRepo.auditSolanaTokenRugCheckFast(pickedToken.tokenAddress)
    }
    // A round trip is required at entry unless the asymmetric runner-rider mode is on.
    val probeDef = async {
        pumpPortalRepo.verifySolanaTokenSellableAndWithdrawable(
            tokenAddress = pickedToken.tokenAddress,
            solAmountToInvest = effectiveSolInvested.element,
            slippagePct = cfg.slippagePct,
            walletAddress = walletAddr,
            dexId = pickedToken.dexId,
            tokenPriceUsd = pickedToken.priceUsd,
            solUsd = solRate,
            priceImpactLimitPct = cfg.maxEntryPriceImpactPct,
            solanaRpcRepo = solanaRpcRepo,
            maxRoundTripSpreadPct = cfg.maxRoundTripSpreadPct,
            requireRoundTripAtEntry = !cfg.asymmetricRunnerRiderMode
        )
    }
    val balDef = async {
        if (!needBalanceFetch) {
            null
        } else {
            // A failed RPC call falls back to the last cached on-chain balance. When the balance
            // is not needed, the slot is null.
            solanaRpcRepo.fetchSolBalance(walletAddr).getOrElse { _devWalletState.value.onChainBalanceSol }
        }
    }
    val holdingDef = async {
        // Only the picked address is trimmed, and the comparison ignores case. A failed fetch or
        // no matching row gives null.
        val mint = pickedToken.tokenAddress.trim()
        solanaRpcRepo.fetchAllSplTokenHoldings(walletAddr)
            .getOrNull()
            ?.firstOrNull { row -> row.mintAddress.equals(mint, ignoreCase = true) }
            ?.uiAmount
    }
    // This order is the contract with dayTradeFetchBlockReasons, so moving an entry would change
    // which check each index is cast to.
    arrayOf(mintDef.await(), holderDef.await(), probeDef.await(), rugDef.await(), balDef.await() to holdingDef.await())
}

/**
 * Why the checks in [fetched] (as [executeDayTradeFetches] returns them) stop a buy: an unsafe mint,
 * a concentrated holder base, no way to sell back to SOL, or a RugCheck block. A check that could
 * not run (null) stops nothing.
 */
internal fun dayTradeFetchBlockReasons(fetched: Array<Any?>): List<String> = listOfNotNull(
    (fetched[0] as? TokenMintSafety)?.takeIf { !it.isSafe }?.let { it.unsafeReason ?: "Unsafe mint authority" },
    (fetched[1] as? HolderConcentrationSafety)?.takeIf { !it.isSafe }?.let { it.unsafeReason ?: "Holder concentration too high" },
    (fetched[2] as? SellabilityProbeResult)?.takeIf { !it.isSellableAndWithdrawable }?.let { it.unsafeReason ?: "No sell route back to SOL" },
    (fetched[3] as? RugCheckFastAudit)?.takeIf { !it.isSafe }?.let { it.unsafeReason ?: it.riskSummary }
)
