/*
 * Passes a symbol and a Double move straight through to the view model's market-move pulse.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class PulseDayTradeMarketMove(
    private val viewModel: MoonPulseViewModel
) : (String, Double) -> Unit {
    override fun invoke(symbol: String, move: Double) = viewModel.pulseDayTradeMarketMove(symbol, move)
}
