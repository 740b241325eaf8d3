/*
 * Captures the view model in a no-argument lambda that calls resetRadarPaperTrades.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun ResetRadarPaperTradesAction(viewModel: MoonPulseViewModel) = { viewModel.resetRadarPaperTrades() }
