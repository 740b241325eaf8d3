/*
 * Adapts day trade config updates into a callback that forwards the whole DayTradeConfig object
 * unchanged to the view model.
 */
package com.example

import com.example.data.model.DayTradeConfig
import com.example.ui.viewmodel.MoonPulseViewModel

internal class UpdateDayTradeConfig(
    private val viewModel: MoonPulseViewModel
) : Function1<DayTradeConfig, Unit> {
    override fun invoke(config: DayTradeConfig) {
        viewModel.updateDayTradeConfig(config)
    }
}
