/*
 * Exposes selectAllMemeDefiVenues of the bound SolPerpsViewModel as a no-argument Function0
 * returning Unit.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SelectAllMemeDefiVenuesReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "selectAllMemeDefiVenues", "selectAllMemeDefiVenues()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Runs the view model method on every call and keeps no state beyond the bound receiver.
     */
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).selectAllMemeDefiVenues() }
}
