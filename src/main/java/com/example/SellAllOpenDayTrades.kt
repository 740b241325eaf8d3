/*
 * Adapts the view model's sell-all-open-day-trades call into a no-argument Unit function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SellAllOpenDayTrades(
    private val viewModel: MoonPulseViewModel
) : () -> Unit {
    override fun invoke() = viewModel.sellAllOpenDayTrades()
}
