package com.example.ui.viewmodel

/**
 * A default-built assessment reports HOT_BULL at 60% green in both windows, and a default-built
 * verdict is neither leader nor blocked, with zero score adjustment.
 */
class DayTraderEngine {

    // ── Market Regime Assessment ────────────────────────────────────────────────────
    /** Assessment of the current market regime. */
    data class MarketRegimeAssessment(
        val regime: MarketRegimeLevel = MarketRegimeLevel.HOT_BULL,
        /** Green percentage over the last 5 min. */
        val greenPct5m: Double = 60.0,
        /** Green percentage over the last hour. */
        val greenPct1h: Double = 60.0,
        val summary: String = "Healthy Tape",
    )

    /**
     * Reordering these entries changes their ordinal values and compareTo results.
     */
    enum class MarketRegimeLevel { HOT_BULL, CHOP_SIDEWAYS, BEAR_RED }

    // ── Seasonal Copycat Leader Tracker ─────────────────────────────────────────────
    /**
     * Identifies whether a token is the leader of its copycat cluster,
     * OR a copycat that must be blocked.
     */
    data class SeasonalCopycatVerdict(
        val isMetaLeader: Boolean    = false,
        val isBlockedCopycat: Boolean = false,
        val clusterKey: String        = "",
        val leaderSymbol: String      = "",
        /** Score adjustment applied to the token. */
        val scoreAdjustment: Int      = 0,
        val summary: String           = "",
    )

    // ── Simulation Scenario ─────────────────────────────────────────────────────────
    // A simulated token with its score, gem signal flag and price multipliers.
    private data class SimScenario(val id: String, val label: String, val tokenScore: Int, val hasGemSignal: Boolean, val multipliers: List<Double>)
}
