/*
 * Forwards a symbol unchanged to the view model's sell-all call for that day-trade position.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SellAllDayTradePosition(
    private val viewModel: MoonPulseViewModel
) : (String) -> Unit {
    override fun invoke(symbol: String) = viewModel.sellAllDayTradePosition(symbol)
}
