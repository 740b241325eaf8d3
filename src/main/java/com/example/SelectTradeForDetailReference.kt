/*
 * Exposes selectTradeForDetail of the bound SolPerpsViewModel as a Function1 whose SolPerpPosition
 * argument may be null.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SelectTradeForDetailReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "selectTradeForDetail", "selectTradeForDetail(Lcom/example/data/model/SolPerpPosition;)V", 0), kotlin.jvm.functions.Function1<com.example.data.model.SolPerpPosition?, kotlin.Unit> {
    /**
     * A null position is passed on as is, because this reference does not check it.
     */
    override fun invoke(p0: com.example.data.model.SolPerpPosition?): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).selectTradeForDetail(p0) }
}
