/*
 * Adapts simulated market moves into a callback that forwards the mint and the percent, in that
 * order, to the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SimulateMarketMove(
    private val viewModel: MoonPulseViewModel
) : Function2<String, Double, Unit> {
    override fun invoke(mint: String, percent: Double) {
        viewModel.simulateMarketMove(mint, percent)
    }
}
