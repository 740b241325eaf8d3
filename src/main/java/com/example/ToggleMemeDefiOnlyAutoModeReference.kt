/*
 * Exposes toggleMemeDefiOnlyAutoMode of the bound SolPerpsViewModel as a no-argument Function0
 * returning Unit.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class ToggleMemeDefiOnlyAutoModeReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "toggleMemeDefiOnlyAutoMode", "toggleMemeDefiOnlyAutoMode()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Takes no argument, so the caller passes no new value and the view model method decides what
     * changes.
     */
    override fun invoke(): kotlin.Unit { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).toggleMemeDefiOnlyAutoMode() }
}
