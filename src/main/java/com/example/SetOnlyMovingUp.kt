/*
 * Forwards the Boolean only-moving-up flag unchanged to the view model's setter.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SetOnlyMovingUp(
    private val viewModel: MoonPulseViewModel
) : (Boolean) -> Unit {
    override fun invoke(onlyMovingUp: Boolean) = viewModel.setOnlyMovingUp(onlyMovingUp)
}
