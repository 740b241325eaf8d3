/*
 * Exposes openManualPositionForContract of the bound SolPerpsViewModel as a Function2 of a String
 * and a PerpSide, the two parameters named in its signature string.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class OpenManualPositionForContractReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(2, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "openManualPositionForContract", "openManualPositionForContract(Ljava/lang/String;Lcom/example/data/model/PerpSide;)V", 0), kotlin.jvm.functions.Function2<String, com.example.data.model.PerpSide, kotlin.Unit> {
    /**
     * Arguments go on in the same order, with p0 first and p1 second.
     */
    override fun invoke(p0: String, p1: com.example.data.model.PerpSide): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).openManualPositionForContract(p0, p1) }
}
