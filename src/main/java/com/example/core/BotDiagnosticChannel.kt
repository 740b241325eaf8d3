/*
 * Keeps a bounded in-memory log of diagnostic entries for one bot and publishes it, newest first,
 * through state flows along with a count of error and warning entries. Every entry passes through
 * record, which redacts and truncates the text and normalizes the tag before appending under a
 * lock. The convenience methods fix the severity, and recordError also forwards the entry to the
 * bug report store. Every method that reads or changes the buffer takes the same lock, so each
 * flow update comes from a consistent buffer.
 */
package com.example.core

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-bot diagnostic sink holding a bounded, newest-first log of entries.
 * Each bot reads its own [BotDiagnosticChannel].
 */
class BotDiagnosticChannel(
    val bot: BotDomain,
    private val maxEntries: Int = 120,
) {
    private val lock = Any()
    /**
     * Stored oldest first; every published or returned list is a reversed copy, so callers never
     * see the deque itself.
     */
    private val buffer = ArrayDeque<BotErrorLogEntry>(maxEntries)
    /**
     * Counts calls to cleanStaleEntries, including calls that removed nothing; read by
     * cacheCleanCount.
     */
    private val cleanCounter = AtomicInteger(0)

    private val _entries = MutableStateFlow<List<BotErrorLogEntry>>(emptyList())
    val entries: StateFlow<List<BotErrorLogEntry>> = _entries.asStateFlow()

    private val _errorCount = MutableStateFlow(0)
    val errorCount: StateFlow<Int> = _errorCount.asStateFlow()

    fun record(
        severity: BotLogSeverity,
        tag: String,
        message: String,
        detail: String = "",
        autoHealed: Boolean = false,
        timestampMs: Long = System.currentTimeMillis(),
    ): BotErrorLogEntry {
        // Redaction runs before the 420 and 260 character limits, so the limits apply to the
        // already redacted text.
        val safeMsg = BotDiagnosticsManager.redactSecrets(message).take(420)
        val safeDetail = BotDiagnosticsManager.redactSecrets(detail).take(260)
        // The tag is trimmed and uppercased with Locale.US so the result does not depend on the
        // device locale; a blank tag becomes LOG.
        val entry = BotErrorLogEntry(
            timestampMs = timestampMs,
            bot = bot,
            severity = severity,
            tag = tag.trim().uppercase(Locale.US).ifBlank { "LOG" },
            message = safeMsg,
            detail = safeDetail,
            autoHealed = autoHealed,
        )
        synchronized(lock) {
            // Evicts the oldest entry when full: with the default 120, the 121st record drops the
            // first one.
            if (buffer.size >= maxEntries) buffer.removeFirst()
            buffer.addLast(entry)
            _entries.value = buffer.toList().asReversed()
            // Recounted over the whole buffer, so evicted warnings and errors stop counting.
            _errorCount.value = buffer.count { it.severity == BotLogSeverity.ERROR || it.severity == BotLogSeverity.WARN }
        }
        return entry
    }

    fun recordError(tag: String, message: String, throwable: Throwable? = null): BotErrorLogEntry {
        // A throwable gives detail such as "IOException: timeout"; a null throwable gives an empty
        // detail.
        val detail = throwable?.let { "${it.javaClass.simpleName}: ${it.localizedMessage ?: ""}" }.orEmpty()
        val entry = record(BotLogSeverity.ERROR, tag, message, detail)
        // The report receives the redacted message prefixed with the normalized tag, not the raw
        // input.
        BugReportManager.appendBugReport(
            errorMessage = "[${entry.tag}] ${entry.message}",
            screenName = bot.displayName,
            category = "BOT_ERROR",
            details = entry.detail,
            timestampMs = entry.timestampMs,
        )
        return entry
    }

    fun recordWarning(tag: String, message: String, detail: String = ""): BotErrorLogEntry =
        record(BotLogSeverity.WARN, tag, message, detail)

    fun recordFix(tag: String, message: String): BotErrorLogEntry =
        record(BotLogSeverity.FIX, tag, message, autoHealed = true)

    fun recordAi(tag: String, message: String): BotErrorLogEntry =
        record(BotLogSeverity.AI, tag, message)

    fun recordInfo(tag: String, message: String): BotErrorLogEntry =
        record(BotLogSeverity.INFO, tag, message)

    fun snapshotAll(): List<BotErrorLogEntry> = synchronized(lock) {
        buffer.toList().asReversed()
    }

    /**
     * Filtering keeps the buffer's oldest-first order, so takeLast picks the newest matches before
     * reversing.
     */
    fun snapshotErrorsOnly(limit: Int = 40): List<BotErrorLogEntry> = synchronized(lock) {
        buffer.filter { it.severity == BotLogSeverity.ERROR || it.severity == BotLogSeverity.WARN }
            .takeLast(limit)
            .asReversed()
    }

    fun clearErrors() {
        synchronized(lock) {
            // FIX, AI and INFO entries survive in their original order, so the error count becomes
            // zero.
            val keep = buffer.filterNot { it.severity == BotLogSeverity.ERROR || it.severity == BotLogSeverity.WARN }
            buffer.clear()
            keep.forEach { buffer.addLast(it) }
            _entries.value = buffer.toList().asReversed()
            _errorCount.value = 0
        }
    }

    fun clearAll() {
        synchronized(lock) {
            buffer.clear()
            _entries.value = emptyList()
            _errorCount.value = 0
        }
    }

    /**
     * Cache housekeeping: caps stored diagnostic lines, keeping the latest errors and fixes
     * plus the most recent other entries. Returns how many entries were removed.
     */
    fun cleanStaleEntries(keepMaxTotal: Int = 45): Int {
        val removed: Int
        synchronized(lock) {
            val before = buffer.size
            if (before > keepMaxTotal) {
                val trimmed = ArrayDeque<BotErrorLogEntry>(keepMaxTotal)
                // ERROR and FIX entries, not WARN, get up to half the slots. With 45 as the cap
                // and 120 entries, 30 of them ERROR or FIX, the newest 22 of those are kept.
                val errors = buffer.filter { it.severity == BotLogSeverity.ERROR || it.severity == BotLogSeverity.FIX }
                    .takeLast(keepMaxTotal / 2)
                // The rest fill the remaining slots, at least 5: 23 in that example. The merged
                // list is re-sorted by timestamp and capped at the limit, giving 45 entries and 75
                // removed.
                val rest = buffer.filterNot { it in errors }
                    .takeLast((keepMaxTotal - errors.size).coerceAtLeast(5))
                (errors + rest).sortedBy { it.timestampMs }.takeLast(keepMaxTotal).forEach { trimmed.addLast(it) }
                buffer.clear()
                trimmed.forEach { buffer.addLast(it) }
            }
            // This is zero when the buffer was already within the limit, but both flows are still
            // republished.
            removed = (before - buffer.size).coerceAtLeast(0)
            _entries.value = buffer.toList().asReversed()
            _errorCount.value = buffer.count { it.severity == BotLogSeverity.ERROR || it.severity == BotLogSeverity.WARN }
        }
        cleanCounter.incrementAndGet()
        return removed
    }

    fun cacheCleanCount(): Int = cleanCounter.get()
}
