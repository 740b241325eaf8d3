package com.example.ui.viewmodel

import com.example.data.model.BotLaunchPackage

/**
 * Regenerates the staged coin artwork with the AI repository (or the HD studio vector fallback).
 * Extracted from [MoonPulseViewModel.regenerateStagedCoinArt].
 */
internal suspend fun MoonPulseViewModel.regenerateStagedCoinArt(
    staged: BotLaunchPackage,
    useVectorFallback: Boolean
) {
    // Each call advances the seed by one and stores it back, so seed 3 renders variation 4 and the
    // next call renders 5.
    val nextVariation = staged.variationSeed + 1
    if (useVectorFallback) {
        val bmp = aiRepo.createStudioVectorCoinBitmap(
            staged.ticker,
            staged.name,
            staged.narrativeThesis,
            staged.chain,
            nextVariation
        )
        // Any earlier logo error is cleared so the package carries only the freshly rendered bitmap.
        _stagedBotPackage.value = staged.copy(
            logoSource = "MoonPot HD Cyber-Mascot Studio #$nextVariation",
            logoBitmap = bmp,
            logoError = null,
            variationSeed = nextVariation
        )
        // tryEmit returns false instead of suspending when the flow cannot take the value, so the
        // banner can be dropped.
        _statusBanner.tryEmit("Generated new HD Studio Mascot variation #$nextVariation for ${staged.ticker}!")
    } else {
        _statusBanner.tryEmit("Generating fresh AI coin artwork for ${staged.ticker}...")
        // Bump the variation seed so the generator is asked for a different look.
        val updatedInput = staged.copy(
            variationSeed = nextVariation
        )
        val logoRes = aiRepo.generateBotCoinLogoBitmap(updatedInput, nextVariation)
        // If generation fails, fall back to a studio vector for the same variation.
        val bmp = logoRes.getOrNull() ?: aiRepo.createStudioVectorCoinBitmap(
            staged.ticker,
            staged.name,
            staged.narrativeThesis,
            staged.chain,
            nextVariation
        )
        _stagedBotPackage.value = staged.copy(
            logoSource = "Gemini Nano Banana 2.1 / HD Studio #$nextVariation",
            logoBitmap = bmp,
            logoError = null,
            variationSeed = nextVariation
        )
        _statusBanner.tryEmit("Updated ${staged.ticker} coin artwork (#$nextVariation)!")
    }
}
