/*
 * Captures the view model in a no-argument lambda that calls resetWalletAccountingBaseline.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun ResetWalletAccountingBaselineAction(viewModel: MoonPulseViewModel) = { viewModel.resetWalletAccountingBaseline() }
