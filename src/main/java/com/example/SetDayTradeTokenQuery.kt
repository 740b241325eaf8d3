/*
 * Forwards a token query string unchanged to the view model's day-trade token query setter.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SetDayTradeTokenQuery(
    private val viewModel: MoonPulseViewModel
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.setDayTradeTokenQuery(query)
}
