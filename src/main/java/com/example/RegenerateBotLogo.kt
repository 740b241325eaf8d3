/*
 * Adapts bot logo regeneration into a callback that forwards the given bot id to the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class RegenerateBotLogo(
    private val viewModel: MoonPulseViewModel
) : Function1<String, Unit> {
    override fun invoke(botId: String) {
        viewModel.regenerateBotLogo(botId)
    }
}
