/*
 * Adapts wallet transfer state resetting into a no-argument callback that forwards each call to
 * the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ResetWalletTransferState(
    private val viewModel: MoonPulseViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.resetWalletTransferState()
    }
}
