/*
 * Adapts staged coin art regeneration into a callback whose Boolean flag is forwarded as
 * withStylePlaca to the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class RegenerateStagedCoinArt(
    private val viewModel: MoonPulseViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(withStylePlaca: Boolean) {
        viewModel.regenerateStagedCoinArt(withStylePlaca)
    }
}
