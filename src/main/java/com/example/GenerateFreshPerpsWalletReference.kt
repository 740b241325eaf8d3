/*
 * Binds a SolPerpsViewModel and exposes generateFreshPerpsWallet as a Function0 returning Unit.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class GenerateFreshPerpsWalletReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "generateFreshPerpsWallet", "generateFreshPerpsWallet()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Calls the receiver each time invoke runs, and nothing is cached between calls.
     */
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).generateFreshPerpsWallet() }
}
