/*
 * Binds a SolPerpsViewModel as receiver and exposes buildPerpsDiagnosticReport as a Function0 that
 * returns its String.
 */
package com.example

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class BuildPerpsDiagnosticReportReference(o: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, o, com.example.ui.viewmodel.SolPerpsViewModel::class.java, "buildPerpsDiagnosticReport", "buildPerpsDiagnosticReport()Ljava/lang/String;", 0), kotlin.jvm.functions.Function0<String> {
    /**
     * Throws ClassCastException if the constructor got anything but a SolPerpsViewModel.
     */
    override fun invoke(): String { return (receiver as com.example.ui.viewmodel.SolPerpsViewModel).buildPerpsDiagnosticReport() }
}
