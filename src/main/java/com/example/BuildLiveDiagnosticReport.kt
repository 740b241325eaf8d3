/*
 * Exposes the view model's live diagnostic report as a no-argument String function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class BuildLiveDiagnosticReport(
    private val viewModel: MoonPulseViewModel
) : () -> String {
    override fun invoke(): String = viewModel.buildLiveDiagnosticReport()
}
