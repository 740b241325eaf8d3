/*
 * Adapts fresh dev wallet generation into a no-argument callback that forwards each call to the
 * view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class GenerateFreshDevWallet(
    private val viewModel: MoonPulseViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.generateFreshDevWallet()
    }
}
