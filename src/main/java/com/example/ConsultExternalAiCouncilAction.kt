/*
 * Captures the view model in a no-argument lambda that calls consultExternalAiCouncil.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun ConsultExternalAiCouncilAction(viewModel: MoonPulseViewModel) = { viewModel.consultExternalAiCouncil() }
