/*
 * Passes a PerpStrategyId straight to the SolPerps view model's strategy update as a one-argument
 * function.
 */
package com.example

import com.example.data.model.PerpStrategyId
import com.example.ui.viewmodel.SolPerpsViewModel

internal class UpdateStrategy(
    private val viewModel: SolPerpsViewModel
) : (PerpStrategyId) -> Unit {
    override fun invoke(strategy: PerpStrategyId) = viewModel.updateStrategy(strategy)
}
