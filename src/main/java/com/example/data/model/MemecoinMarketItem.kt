package com.example.data.model

/**
 * Market data for a memecoin trading pair.
 */
data class MemecoinMarketItem(
    val id: String,
    val chainId: String,
    val tokenAddress: String,
    val pairAddress: String,
    val dexId: String,
    val dexUrl: String,
    val symbol: String,
    val name: String,
    val iconUrl: String?,
    val description: String?,
    
    // Price and volume metrics
    val priceUsd: Double,
    val priceChange5m: Double,
    val priceChange1h: Double,
    val priceChange6h: Double,
    val priceChange24h: Double,
    val volume5m: Double,
    val volume1h: Double,
    val volume24h: Double,
    
    // Transaction flow metadata
    val buys5m: Int,
    val sells5m: Int,
    val buys1h: Int,
    val sells1h: Int,
    
    // Sizing / Liquidity metadata
    val liquidityUsd: Double,
    val fdvUsd: Double,
    val marketCapUsd: Double,
    
    // Lifecycle identifiers
    val pairCreatedAtMs: Long,
    val isNewLaunch: Boolean,
    val boostActive: Int,
    val socialLinks: List<String>,
    
    // Derived analytics
    val buyPressureRatio: Double,
    val spikeIntensityScore: Int,
    val gemPotentialScore: Int,
    val isSuddenSpike: Boolean,
    val riskTier: RiskTier
)
