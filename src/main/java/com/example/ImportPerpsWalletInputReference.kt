/*
 * Exposes importPerpsWalletInput of the bound SolPerpsViewModel as a Function1 taking one String.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class ImportPerpsWalletInputReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "importPerpsWalletInput", "importPerpsWalletInput(Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * The String is passed on unchanged, and the receiver cast fails if the bound object is
     * another type.
     */
    override fun invoke(p0: String): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).importPerpsWalletInput(p0) }
}
