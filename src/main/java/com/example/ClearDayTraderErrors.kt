/*
 * Adapts the view model's day-trader error clearing into a no-argument Unit function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ClearDayTraderErrors(
    private val viewModel: MoonPulseViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearDayTraderErrors()
}
