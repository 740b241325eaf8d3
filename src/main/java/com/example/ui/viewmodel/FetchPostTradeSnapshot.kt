/*
 * Collects the token holding, SOL balance and SOL delta after a trade, running the three lookups
 * concurrently.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.repository.SplTokenHolding
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

suspend fun fetchPostTradeSnapshot(model: MoonPulseViewModel, walletAddr: String, pickedToken: MemecoinMarketItem, buyTxDelta: Ref.ObjectRef<Double?>, txSig: Ref.ObjectRef<String?>): Triple<SplTokenHolding?, Double?, Double?> = coroutineScope {
    val holdDef = async { fetchHoldingOrNull(model, walletAddr, pickedToken) }
    val solDef = async { fetchSolOrNull(model, walletAddr) }
    val deltaDef = async { fetchDeltaOrNull(buyTxDelta, txSig, model, walletAddr) }
    // Triple order is holding, balance, delta; coroutineScope waits for all three, and one thrown
    // exception cancels the others.
    Triple(holdDef.await(), solDef.await(), deltaDef.await())
}
