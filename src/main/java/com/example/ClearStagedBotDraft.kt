/*
 * Adapts the view model's staged bot draft clearing into a no-argument callback object.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ClearStagedBotDraft(
    private val viewModel: MoonPulseViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearStagedBotDraft()
    }
}
