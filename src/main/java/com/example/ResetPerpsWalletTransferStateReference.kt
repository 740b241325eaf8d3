/*
 * Exposes resetPerpsWalletTransferState of the bound SolPerpsViewModel as a no-argument Function0
 * returning Unit.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class ResetPerpsWalletTransferStateReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "resetPerpsWalletTransferState", "resetPerpsWalletTransferState()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * The cast to SolPerpsViewModel throws ClassCastException if another object was bound.
     */
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).resetPerpsWalletTransferState() }
}
