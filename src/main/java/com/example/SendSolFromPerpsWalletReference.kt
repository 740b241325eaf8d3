/*
 * Exposes sendSolFromPerpsWallet of the bound SolPerpsViewModel as a Function2 of a String and a
 * Double, matching the D in its signature.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class SendSolFromPerpsWalletReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(2, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "sendSolFromPerpsWallet", "sendSolFromPerpsWallet(Ljava/lang/String;D)V", 0), kotlin.jvm.functions.Function2<String, Double, kotlin.Unit> {
    /**
     * The Double arrives boxed through Function2 and is unboxed for the view model call.
     */
    override fun invoke(p0: String, p1: Double): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).sendSolFromPerpsWallet(p0, p1) }
}
