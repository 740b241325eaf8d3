package com.example

/**
 * Takes no arguments; every invoke calls generateFreshPerpsWallet on the bound receiver.
 */
private class GenerateFreshPerpsWalletReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "generateFreshPerpsWallet", "generateFreshPerpsWallet()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).generateFreshPerpsWallet() }
}
