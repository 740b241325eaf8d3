/*
 * Adapts automated coin launch and trading into a two-argument callback that forwards the guru
 * name and launch overrides to the view model in the same order.
 */
package com.example

import com.example.data.model.BotLaunchOverrides
import com.example.ui.viewmodel.MoonPulseViewModel

internal class LaunchAutomatedCoinAndTrade(
    private val viewModel: MoonPulseViewModel
) : Function2<String, BotLaunchOverrides, Unit> {
    override fun invoke(guruName: String, overrides: BotLaunchOverrides) {
        viewModel.launchAutomatedCoinAndTrade(guruName, overrides)
    }
}
