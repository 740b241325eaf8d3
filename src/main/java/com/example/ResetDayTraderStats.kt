/*
 * Adapts the view model's day-trader stats reset into a no-argument Unit function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ResetDayTraderStats(
    private val viewModel: MoonPulseViewModel
) : () -> Unit {
    override fun invoke() = viewModel.resetDayTraderStats()
}
