/*
 * Exposes hidePerpsWalletSecrets of the bound SolPerpsViewModel as a no-argument Function0.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class HidePerpsWalletSecretsReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "hidePerpsWalletSecrets", "hidePerpsWalletSecrets()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Two instances bound to the same view model compare equal, since the base compares owner,
     * name, signature and receiver.
     */
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).hidePerpsWalletSecrets() }
}
