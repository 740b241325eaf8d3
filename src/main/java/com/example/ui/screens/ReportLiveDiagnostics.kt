/*
 * Returns the caller's report builder result on the calling dispatcher.
 */
package com.example.ui.screens

private suspend fun reportLiveDiagnostics(
    onBuildLiveDiagnosticReport: () -> String
): String {
    return onBuildLiveDiagnosticReport()
}
