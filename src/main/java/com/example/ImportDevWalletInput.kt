/*
 * Adapts dev wallet import into a callback that hands the raw input string, without any checks, to
 * the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ImportDevWalletInput(
    private val viewModel: MoonPulseViewModel
) : Function1<String, Unit> {
    override fun invoke(input: String) {
        viewModel.importDevWalletInput(input)
    }
}
