/*
 * Adapts dismissing a bot deployment into a callback that forwards the given bot id to the view
 * model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class DismissBotDeployment(
    private val viewModel: MoonPulseViewModel
) : Function1<String, Unit> {
    override fun invoke(botId: String) {
        viewModel.dismissBotDeployment(botId)
    }
}
