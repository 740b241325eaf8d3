/*
 * Exposes setCtRegion of the bound MoonPulseViewModel as a Function1 taking one CtRegion.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SetCtRegionReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.MoonPulseViewModel::class.java, "setCtRegion", "setCtRegion(Lcom/example/data/model/CtRegion;)V", 0), kotlin.jvm.functions.Function1<com.example.data.model.CtRegion, kotlin.Unit> {
    /**
     * The region goes on unchanged, and the non-null parameter type keeps null out of Kotlin
     * callers.
     */
    override fun invoke(p0: com.example.data.model.CtRegion): kotlin.Unit { return (receiver as com.example.ui.viewmodel.MoonPulseViewModel).setCtRegion(p0) }
}
