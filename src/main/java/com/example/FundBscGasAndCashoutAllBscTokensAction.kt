/*
 * Yields a no-argument lambda that invokes fundBscGasAndCashoutAllBscTokens on the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun FundBscGasAndCashoutAllBscTokensAction(viewModel: MoonPulseViewModel) = {
    viewModel.fundBscGasAndCashoutAllBscTokens()
}
