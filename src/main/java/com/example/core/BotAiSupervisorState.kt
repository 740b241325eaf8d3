/*
 * Immutable snapshot of one bot's supervisor loop: counters, timestamps, labels and health.
 * withErrors returns a copy whose health, error count and recent-error list are derived from the
 * log entries passed in.
 */
package com.example.core

data class BotAiSupervisorState(
    val bot: BotDomain,
    val isEnabled: Boolean = true,
    val tickCount: Long = 0,
    val lastTickAtMs: Long = 0L,
    val healthScore: Int = 100,
    val statusLabel: String = "Active \u2022 1s AI Loop",
    val currentDecision: String = "Monitoring live telemetry (1s cadence)...",
    val lastAiCounsel: String = "",
    val lastAutoAction: String = "Standby",
    val autoFixesApplied: Int = 0,
    val cacheCleansCount: Int = 0,
    val lastCacheCleanAtMs: Long = 0L,
    val errorCount: Int = 0,
    val recentErrors: List<BotErrorLogEntry> = emptyList()
) {
    /** This state with the errors and warnings among its bot channel's [entries]; each costs 10 health points. */
    fun withErrors(entries: List<BotErrorLogEntry>): BotAiSupervisorState {
        // Entries of any other severity are dropped from both the count and recentErrors.
        val errors = entries.filter { it.severity == BotLogSeverity.ERROR || it.severity == BotLogSeverity.WARN }
        // Three errors give 100 - 30 = 70. Twelve give -20, which is clamped to 0.
        return copy(healthScore = (100 - errors.size * 10).coerceAtLeast(0), errorCount = errors.size, recentErrors = errors)
    }
}
