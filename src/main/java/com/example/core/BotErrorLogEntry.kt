/*
 * Holds one logged diagnostic event; id and timestamp get defaults at construction, and reports
 * read severity, tag, message, detail and timestamp.
 */
package com.example.core

import java.util.UUID

data class BotErrorLogEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestampMs: Long = System.currentTimeMillis(),
    val bot: BotDomain,
    val severity: BotLogSeverity,
    val tag: String,
    val message: String,
    val detail: String = "",
    val autoHealed: Boolean = false
)
