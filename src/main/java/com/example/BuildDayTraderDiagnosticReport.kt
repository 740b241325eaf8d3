/*
 * Exposes the view model's day-trader diagnostic report as a no-argument String function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class BuildDayTraderDiagnosticReport(
    private val viewModel: MoonPulseViewModel
) : () -> String {
    override fun invoke(): String = viewModel.buildDayTraderDiagnosticReport()
}
