package com.example.data.model

/**
 * Package: com.example.data.model
 * A tagged audit log entry, optionally flagged as a warning.
 */
data class SolPerpAuditEntry(
    val timestampMs: Long,
    val tag: String,
    val message: String,
    val isWarning: Boolean = false
)
