/*
 * Defines the log levels; each report line prints the badge in brackets.
 */
package com.example.core

enum class BotLogSeverity(val badge: String) {
    INFO("INFO"),
    WARN("WARN"),
    ERROR("ERROR"),
    FIX("AUTO-FIX"),
    AI("AI-SUP")
}
