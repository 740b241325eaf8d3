/*
 * Keeps one diagnostic channel per bot domain and builds a plain-text report from a channel's
 * entries plus caller-supplied status, metrics and supervisor state. buildRedactedReport finds the
 * channel via channelFor and writes the header, telemetry, warnings and errors, the event stream
 * and extra logs in that order. It then passes the whole text through redactSecrets before
 * returning it.
 */
package com.example.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Per-bot diagnostic channels, secret redaction and redacted report building.
 */
object BotDiagnosticsManager {
    /**
     * Each channel is created once and shared: channelFor and the getters return these same
     * instances.
     */
    private val solPerpsChannel = BotDiagnosticChannel(BotDomain.SOL_PERPS)
    private val dayTraderChannel = BotDiagnosticChannel(BotDomain.PRO_DAY_TRADER)
    private val devDeployChannel = BotDiagnosticChannel(BotDomain.DEV_DEPLOY)

    /**
     * Matches a labelled credential such as token=abc or password: xyz. Group 1 keeps the label,
     * and group 2 is the value, which stops at whitespace, a comma, an ampersand, a semicolon or a
     * quote.
     */
    private val apiKeyQueryRegex = Regex(
        "(?i)(api[-_]?key|token|secret|password|auth|private[-_]?key)\\s*[:=]\\s*([^\\s,&;\"']+)"
    )
    private val bearerRegex = Regex("(?i)Bearer\\s+[A-Za-z0-9._\\-+/=]+")
    private val geminiKeyRegex = Regex("(?:AIza[0-9A-Za-z_\\-]{25,}|AQ\\.[0-9A-Za-z_\\-]{20,})")
    /**
     * Any run of 64 hex characters, with or without 0x, between word boundaries. It is applied
     * last, after the labelled values are already tagged.
     */
    private val hexPrivKeyRegex = Regex("\\b(?:0x)?[0-9a-fA-F]{64}\\b")
    private val mnemonicLabelRegex = Regex("(?i)(mnemonic|seed\\s*phrase|recovery\\s*phrase)\\s*[:=]\\s*([^\\n\\r]+)")
    private val privateKeyBase58LabelRegex = Regex("(?i)(private\\s*key|secret\\s*key|signer\\s*key)\\s*[:=]\\s*([1-9A-HJ-NP-Za-km-z]{32,100})")

    fun getSolPerpsChannel(): BotDiagnosticChannel = solPerpsChannel
    fun getDayTraderChannel(): BotDiagnosticChannel = dayTraderChannel
    fun getDevDeployChannel(): BotDiagnosticChannel = devDeployChannel

    /**
     * The when has no else branch, so a new BotDomain constant will not compile until it gets a
     * branch here and its own channel field.
     */
    fun channelFor(bot: BotDomain): BotDiagnosticChannel = when (bot) {
        BotDomain.SOL_PERPS -> solPerpsChannel
        BotDomain.PRO_DAY_TRADER -> dayTraderChannel
        BotDomain.DEV_DEPLOY -> devDeployChannel
    }

    /**
     * Order matters: the seed and base58-key patterns run before the generic label pattern so
     * their values get the specific tags. Labelled matches are rewritten with = as the separator,
     * so seed phrase: a b c becomes seed phrase=[REDACTED_SEED] and consumes the rest of the line.
     * Blank input is returned as is.
     */
    fun redactSecrets(input: String): String {
        if (input.isBlank()) return input
        var out = input
        out = mnemonicLabelRegex.replace(out) { m -> "${m.groupValues[1]}=[REDACTED_SEED]" }
        out = privateKeyBase58LabelRegex.replace(out) { m -> "${m.groupValues[1]}=[REDACTED_KEY]" }
        out = bearerRegex.replace(out, "Bearer [REDACTED_TOKEN]")
        out = geminiKeyRegex.replace(out, "[REDACTED_API_KEY]")
        out = apiKeyQueryRegex.replace(out) { m -> "${m.groupValues[1]}=[REDACTED]" }
        out = hexPrivKeyRegex.replace(out, "[REDACTED_HEX64]")
        return out
    }

    /**
     * Trims first, so whitespace-only input becomes uninitialized. Addresses of 12 characters or
     * fewer come back whole, and longer ones keep four characters at each end: ABCDEFGHIJKLMNOP
     * gives ABCD...MNOP.
     */
    fun sanitizeWalletAddress(address: String): String {
        val clean = address.trim()
        if (clean.length <= 12) return clean.ifBlank { "uninitialized" }
        return clean.take(4) + "..." + clean.takeLast(4)
    }

    fun buildRedactedReport(
        bot: BotDomain,
        modeLabel: String,
        statusSummary: String,
        metrics: Map<String, String>,
        supervisor: BotAiSupervisorState,
        extraLogs: List<String> = emptyList(),
        nowMs: Long = System.currentTimeMillis()
    ): String {
        val channel = channelFor(bot)
        val entries = channel.snapshotAll()
        // Only WARN and ERROR entries count as errors; INFO, FIX and AI entries appear only in the
        // event stream.
        val errors = entries.filter { it.severity == BotLogSeverity.ERROR || it.severity == BotLogSeverity.WARN }
        val tsFull = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(Date(nowMs))
        val tsTime = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

        val builder = StringBuilder()
        builder.appendLine("=== MOONPOT ${bot.displayName.uppercase(Locale.US)} DIAGNOSTIC & ERROR LOGS ===")
        builder.appendLine("Generated: $tsFull")
        builder.appendLine("Bot: ${bot.displayName} (${bot.id}) | Mode: $modeLabel")
        builder.appendLine("Status: $statusSummary")
        builder.appendLine(
            "AI Supervisor (1s): enabled=${supervisor.isEnabled} | ticks=${supervisor.tickCount} | " +
                "health=${supervisor.healthScore}/100 | autoFixes=${supervisor.autoFixesApplied} | cacheCleans=${supervisor.cacheCleansCount}"
        )
        builder.appendLine("Supervisor Decision: ${supervisor.currentDecision}")
        if (supervisor.lastAiCounsel.isNotBlank()) {
            builder.appendLine("Firebase AI Counsel: ${supervisor.lastAiCounsel}")
        }

        if (metrics.isNotEmpty()) {
            builder.appendLine("--- TELEMETRY & WALLET ACCOUNTING ---")
            metrics.forEach { (k, v) -> builder.appendLine("$k: $v") }
        }

        // The header shows the full count, but at most 40 entries are listed, and only this
        // section appends the detail text.
        builder.appendLine("--- ISOLATED ERRORS & WARNINGS (${errors.size}) ---")
        if (errors.isEmpty()) {
            builder.appendLine("(none — healthy)")
        } else {
            errors.take(40).forEach { e ->
                val detail = if (e.detail.isNotBlank()) " | ${e.detail}" else ""
                builder.appendLine(
                    "[${tsTime.format(Date(e.timestampMs))}] [${e.severity.badge}] [${e.tag}] ${e.message}$detail"
                )
            }
        }

        builder.appendLine("--- RECENT BOT EVENT STREAM (${entries.size}) ---")
        if (entries.isEmpty()) {
            builder.appendLine("(no recent events)")
        } else {
            // Capped at 35 lines, taken from the start of whatever order snapshotAll returns.
            entries.take(35).forEach { e ->
                builder.appendLine("[${tsTime.format(Date(e.timestampMs))}] [${e.severity.badge}] [${e.tag}] ${e.message}")
            }
        }

        if (extraLogs.isNotEmpty()) {
            builder.appendLine("--- SUPPLEMENTAL RUNTIME CONTEXT (${extraLogs.size}) ---")
            // Only the first 25 lines are printed, while the header shows the full size.
            extraLogs.take(25).forEach { builder.appendLine(it) }
        }

        builder.appendLine("=== END ${bot.shortTag} DIAGNOSTIC REPORT ===")
        // Redaction runs on the finished text, so metrics, supervisor counsel and extra logs are
        // masked as well.
        return redactSecrets(builder.toString())
    }
}
