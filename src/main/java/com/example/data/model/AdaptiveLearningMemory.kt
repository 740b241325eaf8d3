/*
 * Holds one immutable snapshot of tunable trading-filter thresholds and learned records, with
 * defaults so a no-argument instance is a usable starting state. Numeric limits, per-chain and
 * per-dex integer bonus maps, fingerprint sets, dev profiles, buyer signals, status text and
 * per-address timestamps travel together as one value. Nothing here changes state, so each update
 * means building a new instance.
 */
package com.example.data.model

/**
 * As a data class, equality compares every field, and copy() with named arguments changes some
 * fields while keeping the rest; the two fingerprint Sets drop duplicates on insert.
 */
data class AdaptiveLearningMemory(
    val evolutionGeneration: Int = 1,
    val totalLessonsLearned: Int = 0,
    val rugsBlockedCount: Int = 0,
    val adaptiveMinLiquidityUsd: Double = 12_000.0,
    val adaptiveMinBuyRatio: Double = 0.56,
    val adaptiveConfluenceBoost: Int = 0,
    val adaptiveEarlyGreenLockTriggerPct: Double = 1.65,
    val adaptiveStrictStopPct: Double = -3.8,
    val chainAlphaBonus: Map<String, Int> = mapOf("solana" to 2, "bsc" to 2, "base" to 2),
    val dexAlphaBonus: Map<String, Int> = emptyMap(),
    
    val blacklistedLossFingerprints: Set<String> = emptySet(),
    val winningSetupFingerprints: Set<String> = emptySet(),
    
    // Dev History training snapshot
    val blacklistedDevProfiles: List<BlacklistedDevProfile> = emptyList(),

    // Platform-Buyer Alpha Signals
    val recentPlatformSignals: List<PlatformBuyerSignal> = emptyList(),

    val lastLearnedLesson: String = "Zero-Rug Forensic Scanner Armed: Tracking buyers across Fomo, Phantom, Axiom, GMGN & Pump.",
    val lastUnlearnedLesson: String = "",
    val unlearnedCount: Int = 0,
    val fingerprintWinStreaks: Map<String, Int> = emptyMap(),
    val autoSyncAllBots: Boolean = true,
    
    // Dynamic AI Runner Guidance
    val lastAiDirective: String = "Ingesting smart money buyer flows from Fomo, Phantom, Axiom, GMGN & Pump for high-conviction trades.",
    val aiStrategyNote: String = "Multi-platform buyer tracker active \u2014 tracking Fomo, Phantom, Axiom, GMGN & Pump runners.",
    
    // Ban Whitelist: timestamps in ms keyed by token address
    val unbannedAfterMsByAddress: Map<String, Long> = emptyMap(),
    val lastUpdatedMs: Long = 0L
)
