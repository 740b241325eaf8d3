/*
 * Forwards each bot omni-search query string unchanged to the view model's matching handler.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class OnBotOmniSearchQueryChanged(private val viewModel: MoonPulseViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.onBotOmniSearchQueryChanged(query)
}
