package com.example.data.repository

/** Runner mints from the Raydium V3 source. */
suspend fun MarketRepository.raydiumRunnerMintsFeed(): List<String> =
    fetchRaydiumV3RunnerMints()
