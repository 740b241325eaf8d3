/*
 * Adapts the minimum market cap setting into a callback that forwards the USD amount, without
 * checks, to the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SetMinMarketCapUsd(
    private val viewModel: MoonPulseViewModel
) : Function1<Double, Unit> {
    override fun invoke(minCap: Double) {
        viewModel.setMinMarketCapUsd(minCap)
    }
}
