package com.example.data.model

/**
 * Package: com.example.data.model
 * Rug-pull forensic verdict for a token, with per-check scores and reasons.
 */
data class RugForensicVerdict(
    val isClean: Boolean,
    val rugRiskScore: Int,
    val washTradeScore: Int = 0,
    val insiderDumpScore: Int = 0,
    val lpTrapScore: Int = 0,
    val blockedReasons: List<String> = emptyList(),
    val passedChecks: List<String> = emptyList(),
    val forensicSummary: String = ""
) {
    /**
     * Same value as isClean, read on every access with no state of its own.
     */
    val isSafe: Boolean get() = isClean
    /**
     * First of blockedReasons, or null when that list is empty.
     */
    val primaryBlockReason: String? get() = blockedReasons.firstOrNull()
}
