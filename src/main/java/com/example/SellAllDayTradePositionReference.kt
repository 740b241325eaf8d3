/*
 * Exposes sellAllDayTradePosition of the bound MoonPulseViewModel, not SolPerpsViewModel, as a
 * Function1 taking one String.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SellAllDayTradePositionReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.MoonPulseViewModel::class.java, "sellAllDayTradePosition", "sellAllDayTradePosition(Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * The receiver must be a MoonPulseViewModel, or the cast throws ClassCastException.
     */
    override fun invoke(p0: String): kotlin.Unit { return (receiver as com.example.ui.viewmodel.MoonPulseViewModel).sellAllDayTradePosition(p0) }
}
