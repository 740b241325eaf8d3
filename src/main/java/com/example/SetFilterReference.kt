/*
 * Exposes setFilter of the bound MoonPulseViewModel as a Function1 taking one RadarFilter from the
 * viewmodel package.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SetFilterReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.MoonPulseViewModel::class.java, "setFilter", "setFilter(Lcom/example/ui/viewmodel/RadarFilter;)V", 0), kotlin.jvm.functions.Function1<com.example.ui.viewmodel.RadarFilter, kotlin.Unit> {
    /**
     * The filter goes on unchanged to the receiver, which must be a MoonPulseViewModel or the cast
     * throws.
     */
    override fun invoke(p0: com.example.ui.viewmodel.RadarFilter): kotlin.Unit { return (receiver as com.example.ui.viewmodel.MoonPulseViewModel).setFilter(p0) }
}
