/*
 * Binds a SolPerpsViewModel as receiver and exposes clearPerpsErrors as a no-argument Function0
 * returning Unit.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class ClearPerpsErrorsReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "clearPerpsErrors", "clearPerpsErrors()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Arity 0 passed to the base matches Function0, and each call forwards to the receiver.
     */
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).clearPerpsErrors() }
}
