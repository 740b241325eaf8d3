/*
 * Adapts the view model's momentum filter reset into a no-argument function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ResetMomentumFilters(private val viewModel: MoonPulseViewModel) : () -> Unit {
    override fun invoke() = viewModel.resetMomentumFilters()
}
