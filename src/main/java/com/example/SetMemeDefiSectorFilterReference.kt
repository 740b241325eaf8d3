/*
 * Exposes setMemeDefiSectorFilter of the bound SolPerpsViewModel as a Function1 taking one
 * PerpMarketCategory.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SetMemeDefiSectorFilterReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "setMemeDefiSectorFilter", "setMemeDefiSectorFilter(Lcom/example/data/model/PerpMarketCategory;)V", 0), kotlin.jvm.functions.Function1<com.example.data.model.PerpMarketCategory, kotlin.Unit> {
    /**
     * Instances bound to the same view model compare equal, since the base compares owner, name,
     * signature and receiver.
     */
    override fun invoke(p0: com.example.data.model.PerpMarketCategory): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).setMemeDefiSectorFilter(p0) }
}
