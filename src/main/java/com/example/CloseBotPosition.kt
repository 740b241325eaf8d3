/*
 * Adapts bot position closing into a callback that passes the bot id straight to the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class CloseBotPosition(
    private val viewModel: MoonPulseViewModel
) : Function1<String, Unit> {
    override fun invoke(botId: String) {
        viewModel.closeBotPosition(botId)
    }
}
