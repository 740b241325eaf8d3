/*
 * Exposes the view model's dev-deploy diagnostic report as a no-argument String function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class BuildDevDeployDiagnosticReport(
    private val viewModel: MoonPulseViewModel
) : () -> String {
    override fun invoke(): String = viewModel.buildDevDeployDiagnosticReport()
}
