/*
 * Passes a PerpTimeframe straight to the SolPerps view model's timeframe setter as a one-argument
 * function.
 */
package com.example

import com.example.data.model.PerpTimeframe
import com.example.ui.viewmodel.SolPerpsViewModel

internal class SetTimeframe(
    private val viewModel: SolPerpsViewModel
) : (PerpTimeframe) -> Unit {
    override fun invoke(timeframe: PerpTimeframe) = viewModel.setTimeframe(timeframe)
}
