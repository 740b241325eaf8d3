/*
 * Exposes togglePerpsAiSupervisor of the bound SolPerpsViewModel as a no-argument Function0
 * returning Unit.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class TogglePerpsAiSupervisorReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "togglePerpsAiSupervisor", "togglePerpsAiSupervisor()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * The cast throws ClassCastException if the bound object is not a SolPerpsViewModel.
     */
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).togglePerpsAiSupervisor() }
}
