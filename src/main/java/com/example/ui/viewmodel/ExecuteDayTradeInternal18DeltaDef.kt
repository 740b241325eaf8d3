/*
 * Returns a stored SOL delta or fetches it by signature.
 */
package com.example.ui.viewmodel

import kotlin.jvm.internal.Ref

suspend fun fetchDeltaOrNull(buyTxDelta: Ref.ObjectRef<Double?>, txSig: Ref.ObjectRef<String?>, model: MoonPulseViewModel, walletAddr: String): Double? {
    // With no stored delta and a null or blank signature, returns null.
    return if (buyTxDelta.element == null && txSig.element != null && txSig.element!!.isNotBlank()) model.solanaRpcRepo.fetchTxSolNetDelta(txSig.element!!, walletAddr) else buyTxDelta.element
}
