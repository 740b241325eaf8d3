/*
 * Adapts bot strategy config updates into a callback that forwards the whole BotStrategyConfig
 * object to the view model.
 */
package com.example

import com.example.data.model.BotStrategyConfig
import com.example.ui.viewmodel.MoonPulseViewModel

internal class UpdateBotConfig(
    private val viewModel: MoonPulseViewModel
) : Function1<BotStrategyConfig, Unit> {
    override fun invoke(config: BotStrategyConfig) {
        viewModel.updateBotConfig(config)
    }
}
