/*
 * Adapts active bot tab selection into a callback that forwards the chosen ActiveBotTab value
 * unchanged to the view model.
 */
package com.example

import com.example.data.model.ActiveBotTab
import com.example.ui.viewmodel.MoonPulseViewModel

internal class SetActiveBotTab(
    private val viewModel: MoonPulseViewModel
) : Function1<ActiveBotTab, Unit> {
    override fun invoke(tab: ActiveBotTab) {
        viewModel.setActiveBotTab(tab)
    }
}
