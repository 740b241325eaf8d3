/*
 * Delegates to the view model's toggleAutoDayTrader on each execute call.
 */
package com.example.ui.viewmodel

internal class AutoDayTraderToggler(private val viewModel: MoonPulseViewModel) {
    fun execute() {
        viewModel.toggleAutoDayTrader()
    }
}
