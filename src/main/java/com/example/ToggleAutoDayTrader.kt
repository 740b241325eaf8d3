/*
 * Adapts the view model's auto day-trader toggle into a no-argument Unit function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ToggleAutoDayTrader(
    private val viewModel: MoonPulseViewModel
) : () -> Unit {
    override fun invoke() = viewModel.toggleAutoDayTrader()
}
