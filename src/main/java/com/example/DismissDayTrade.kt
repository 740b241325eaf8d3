/*
 * Forwards a trade id string unchanged to the view model's day-trade dismissal.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class DismissDayTrade(
    private val viewModel: MoonPulseViewModel
) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.dismissDayTrade(id)
}
