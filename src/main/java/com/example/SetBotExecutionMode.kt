/*
 * Adapts bot execution mode selection into a callback that forwards the chosen BotExecutionMode
 * value unchanged to the view model.
 */
package com.example

import com.example.data.model.BotExecutionMode
import com.example.ui.viewmodel.MoonPulseViewModel

internal class SetBotExecutionMode(
    private val viewModel: MoonPulseViewModel
) : Function1<BotExecutionMode, Unit> {
    override fun invoke(mode: BotExecutionMode) {
        viewModel.setBotExecutionMode(mode)
    }
}
