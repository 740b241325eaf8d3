/*
 * Exposes toggleMemeDefiVenueEnabled of the bound SolPerpsViewModel as a Function1 taking one
 * PerpsVenue.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class ToggleMemeDefiVenueEnabledReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "toggleMemeDefiVenueEnabled", "toggleMemeDefiVenueEnabled(Lcom/example/data/model/PerpsVenue;)V", 0), kotlin.jvm.functions.Function1<com.example.data.model.PerpsVenue, kotlin.Unit> {
    /**
     * The venue goes on unchanged, and arity 1 in the base call matches Function1 and the
     * one-parameter signature.
     */
    override fun invoke(p0: com.example.data.model.PerpsVenue): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).toggleMemeDefiVenueEnabled(p0) }
}
