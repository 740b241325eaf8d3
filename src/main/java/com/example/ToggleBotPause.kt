/*
 * Adapts toggling a bot's pause state into a callback that forwards the bot id to the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ToggleBotPause(
    private val viewModel: MoonPulseViewModel
) : Function1<String, Unit> {
    override fun invoke(botId: String) {
        viewModel.toggleBotPause(botId)
    }
}
