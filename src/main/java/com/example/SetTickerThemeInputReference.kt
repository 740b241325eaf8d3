/*
 * Exposes setTickerThemeInput of the bound MoonPulseViewModel as a Function1 taking one String.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SetTickerThemeInputReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.MoonPulseViewModel::class.java, "setTickerThemeInput", "setTickerThemeInput(Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * The String is passed on as is, with no trimming or checks in this reference.
     */
    override fun invoke(p0: String): kotlin.Unit { return (receiver as com.example.ui.viewmodel.MoonPulseViewModel).setTickerThemeInput(p0) }
}
