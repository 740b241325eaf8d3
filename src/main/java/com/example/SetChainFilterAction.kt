/*
 * Builds a callback that passes a chain string to the view model's setChainFilter.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun SetChainFilterAction(viewModel: MoonPulseViewModel) = { chain: String ->
    viewModel.setChainFilter(chain)
}
