/*
 * Exposes toggleAutoRouteAllMemeVenues of the bound SolPerpsViewModel as a Function1 taking one
 * Boolean, the Z in its signature.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class ToggleAutoRouteAllMemeVenuesReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "toggleAutoRouteAllMemeVenues", "toggleAutoRouteAllMemeVenues(Z)V", 0), kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> {
    /**
     * The Boolean arrives boxed through Function1 and is unboxed for the call.
     */
    override fun invoke(p0: Boolean): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).toggleAutoRouteAllMemeVenues(p0) }
}
