package com.example.ui.viewmodel

/**
 * Each flag includes one chain in the sweep: Solana through the runner sources, BSC and Base
 * through their venue searches. The swept pairs are mapped into market items.
 */
internal suspend fun runTacticalSweep(viewModel: MoonPulseViewModel, includeSol: Boolean, includeBsc: Boolean, includeBase: Boolean) =
    viewModel.marketRepo.runAdaptiveTacticalRunnerSweep(tacticalSweepQueries(includeSol, includeBsc, includeBase), includeSol, viewModel.nextSweepCycle())
        .mapNotNull { pair ->
            val addr = pair.baseToken?.address?.trim()?.lowercase()
            viewModel.marketRepo.mapPairToDomain(pair, addr?.let { viewModel.marketRepo.cachedProfileMap[it] }, addr?.let { viewModel.marketRepo.cachedBoostMap[it] }, System.currentTimeMillis())
        }
