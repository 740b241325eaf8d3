/*
 * Adapts selling a bot down to its moonbag into a callback that forwards the bot id to the view
 * model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SellBotDownToMoonbag(
    private val viewModel: MoonPulseViewModel
) : Function1<String, Unit> {
    override fun invoke(botId: String) {
        viewModel.sellBotDownToMoonbag(botId)
    }
}
