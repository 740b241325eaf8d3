/*
 * Yields a no-argument lambda that calls triggerDayTraderDexRefresh on the captured view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun TriggerDayTraderDexRefreshAction(viewModel: MoonPulseViewModel) = {
    viewModel.triggerDayTraderDexRefresh()
}
