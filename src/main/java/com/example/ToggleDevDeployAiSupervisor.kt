/*
 * Adapts the view model's dev-deploy AI supervisor toggle into a no-argument Unit function.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class ToggleDevDeployAiSupervisor(
    private val viewModel: MoonPulseViewModel
) : () -> Unit {
    override fun invoke() = viewModel.toggleDevDeployAiSupervisor()
}
