package com.example.data.repository

/** The sources the live market feed loads its tokens from. */
enum class ScoutDataSource {
    DEX_PROFILES,
    DEX_TOP_BOOSTS,
    DEX_LATEST_BOOSTS,
    JUPITER_V2,
    RAYDIUM_V3,
    GECKO_DEX_POOLS,
    GECKO_TRENDING_NEW,
    VENUE_SEARCH,
}
