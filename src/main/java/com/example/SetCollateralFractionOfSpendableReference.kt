/*
 * Exposes setCollateralFractionOfSpendable of the bound SolPerpsViewModel as a Function1 taking
 * one Double.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SetCollateralFractionOfSpendableReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "setCollateralFractionOfSpendable", "setCollateralFractionOfSpendable(D)V", 0), kotlin.jvm.functions.Function1<Double, kotlin.Unit> {
    /**
     * The value is passed on as given, and no range check happens in this reference.
     */
    override fun invoke(p0: Double): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).setCollateralFractionOfSpendable(p0) }
}
