/*
 * Passes a PerpsExecutionMode straight to the SolPerps view model's setter as a one-argument
 * function.
 */
package com.example

import com.example.data.model.PerpsExecutionMode
import com.example.ui.viewmodel.SolPerpsViewModel

internal class SetExecutionMode(
    private val viewModel: SolPerpsViewModel
) : (PerpsExecutionMode) -> Unit {
    override fun invoke(mode: PerpsExecutionMode) = viewModel.setExecutionMode(mode)
}
