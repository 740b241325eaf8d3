/*
 * Exposes sellAllOpenDayTrades of the bound MoonPulseViewModel as a no-argument Function0
 * returning Unit.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SellAllOpenDayTradesReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.MoonPulseViewModel::class.java, "sellAllOpenDayTrades", "sellAllOpenDayTrades()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Each invoke runs the method once more on the same receiver.
     */
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.MoonPulseViewModel).sellAllOpenDayTrades() }
}
