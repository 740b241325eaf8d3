package com.example.ui.viewmodel

/**
 * Each flag includes one chain in the sweep; the result is returned unchanged.
 */
internal suspend fun runTacticalSweep(viewModel: MoonPulseViewModel, includeSol: Boolean, includeBsc: Boolean, includeBase: Boolean) =
    viewModel.marketRepo.runAdaptiveTacticalRunnerSweep(includeSol, includeBsc, includeBase)
