/*
 * Adapts guru coin draft preparation into a two-argument callback that forwards the guru name and
 * launch overrides to the view model in order.
 */
package com.example

import com.example.data.model.BotLaunchOverrides
import com.example.ui.viewmodel.MoonPulseViewModel

internal class PrepareGuruCoinDraft(
    private val viewModel: MoonPulseViewModel
) : Function2<String, BotLaunchOverrides, Unit> {
    override fun invoke(guruName: String, overrides: BotLaunchOverrides) {
        viewModel.prepareGuruCoinDraft(guruName, overrides)
    }
}
