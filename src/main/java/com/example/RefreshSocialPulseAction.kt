/*
 * Captures the view model in a no-argument lambda that calls refreshSocialPulse.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun RefreshSocialPulseAction(viewModel: MoonPulseViewModel) = { viewModel.refreshSocialPulse() }
