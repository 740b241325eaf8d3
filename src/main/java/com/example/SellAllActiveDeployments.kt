/*
 * Adapts selling all active deployments into a no-argument callback that forwards each call to the
 * view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SellAllActiveDeployments(
    private val viewModel: MoonPulseViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.sellAllActiveDeployments()
    }
}
