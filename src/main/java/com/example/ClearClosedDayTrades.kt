/*
 * Adapts the view model's closed day-trade clearing into a no-argument Unit function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ClearClosedDayTrades(
    private val viewModel: MoonPulseViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearClosedDayTrades()
}
