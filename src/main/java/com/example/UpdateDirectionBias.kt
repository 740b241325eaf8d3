/*
 * Passes a PerpDirectionBias straight to the SolPerps view model's update call as a one-argument
 * function.
 */
package com.example

import com.example.data.model.PerpDirectionBias
import com.example.ui.viewmodel.SolPerpsViewModel

internal class UpdateDirectionBias(
    private val viewModel: SolPerpsViewModel
) : (PerpDirectionBias) -> Unit {
    override fun invoke(bias: PerpDirectionBias) = viewModel.updateDirectionBias(bias)
}
