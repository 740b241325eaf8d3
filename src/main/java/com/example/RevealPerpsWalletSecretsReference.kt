/*
 * Exposes revealPerpsWalletSecrets of the bound SolPerpsViewModel as a no-argument Function0.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class RevealPerpsWalletSecretsReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "revealPerpsWalletSecrets", "revealPerpsWalletSecrets()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Instances bound to the same view model compare equal through the base class.
     */
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).revealPerpsWalletSecrets() }
}
