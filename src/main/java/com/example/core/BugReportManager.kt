package com.example.core

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Maintains a Markdown bug/error report file. Bot errors, API failures,
 * unhandled crashes and manual "Report Bug" form submissions are appended to it.
 *
 * The file lives at the **project root** when the working directory (or its
 * parent) contains settings.gradle.kts and is writable. Otherwise it falls
 * back to the app's external files directory, or its internal files directory.
 */
object BugReportManager {

    const val FILE_NAME = "BUG_REPORT.md"

    private const val MAX_REPORT_BYTES = 120_000L
    private const val KEEP_TAIL_BYTES = 60_000
    private const val REPORT_HEADER =
        "# MoonPot Automated Bug & Error Report\n\n" +
            "Automatically populated on unhandled crashes, API failures, bot errors, " +
            "and manual 'Report Bug' submissions.\n"

    private val writeLock = Any()
    private val appContextRef = AtomicReference<Context?>(null)
    @Volatile
    private var currentScreenName: String = "Radar (DEX)"
    @Volatile
    private var lastApiErrorKey: String = ""
    @Volatile
    private var lastApiErrorAtMs: Long = 0L
    @Volatile
    private var overrideTargetFile: File? = null

    fun init(context: Context) {
        appContextRef.set(context.applicationContext)
    }

    fun setCurrentScreen(screenName: String) {
        val clean = screenName.trim()
        // Blank names are ignored, so the last non-blank screen stays current.
        if (clean.isNotBlank()) {
            currentScreenName = clean
        }
    }

    fun getCurrentScreen(): String = currentScreenName

    /** Resolve (and allow overriding) the report file location. */
    fun resolveBugReportFile(context: Context? = appContextRef.get()): File {
        // Lookup order: test override, project root, external then internal app files, and a bare
        // relative name only when there is no context.
        overrideTargetFile?.let { return it }

        // Prefer the project root when the working directory is inside it.
        runCatching { System.getProperty("user.dir") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { userDir ->
                val cwd = File(userDir)
                val projectRoot = when {
                    File(cwd, "settings.gradle.kts").exists() -> cwd
                    // The parent is checked too, so a run from a module directory still finds the
                    // root.
                    cwd.parentFile != null && File(cwd.parentFile, "settings.gradle.kts").exists() -> cwd.parentFile
                    else -> null
                }
                if (projectRoot != null && projectRoot.canWrite()) {
                    return File(projectRoot, FILE_NAME)
                }
            }

        // Fallback: app-scoped external files dir, or the internal files dir.
        context?.applicationContext?.let { appContext ->
            val baseDir = runCatching { appContext.getExternalFilesDir(null) }.getOrNull()
                ?: appContext.filesDir
            return File(baseDir, FILE_NAME)
        }

        return File(FILE_NAME)
    }

    /** Test-only hook to point the report at a temporary file. */
    fun setTargetFileForTesting(file: File?) {
        overrideTargetFile = file
    }

    /** Appends a new timestamped error entry to the Markdown report. */
    fun appendBugReport(
        errorMessage: String,
        screenName: String = currentScreenName,
        category: String = "ERROR",
        details: String = "",
        context: Context? = appContextRef.get(),
        timestampMs: Long = System.currentTimeMillis()
    ): String {
        // A new formatter per call because SimpleDateFormat is not thread-safe; the zone suffix
        // comes from the device default.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US)
        val timestamp = formatter.format(Date(timestampMs))
        // A blank screen name falls back to the current screen.
        val safeScreen = screenName.trim().ifBlank { currentScreenName }
        val safeCategory = category.trim().uppercase(Locale.US).ifBlank { "ERROR" }
        val safeError = BotDiagnosticsManager.redactSecrets(errorMessage.trim().ifBlank { "No error message provided" })
        val safeDetails = BotDiagnosticsManager.redactSecrets(details.trim())

        val markdownEntry = buildString {
            appendLine()
            appendLine("## [$safeCategory] $timestamp")
            appendLine("- **Screen:** $safeScreen")
            appendLine("- **Timestamp:** $timestamp")
            appendLine("- **Error:** $safeError")
            if (safeDetails.isNotBlank()) {
                appendLine("- **Details:** $safeDetails")
            }
            appendLine()
            appendLine("---")
        }

        // Write failures are swallowed; the entry is still returned to the caller.
        runCatching {
            synchronized(writeLock) {
                val file = resolveBugReportFile(context)
                file.parentFile?.mkdirs()

                // The header goes only into a missing or empty file, so it appears once.
                if (!file.exists() || file.length() == 0L) {
                    file.writeText(REPORT_HEADER)
                }

                file.appendText(markdownEntry)
                trimIfOversize(file)
            }
        }

        return markdownEntry.trim()
    }

    /**
     * Convenience helper for API failures; skips cancellations and deduplicates
     * identical errors within 30 seconds.
     */
    fun recordApiFailure(
        endpoint: String,
        errorMessage: String,
        screenName: String = currentScreenName
    ) {
        val lower = errorMessage.lowercase(Locale.US)
        // Cancellation and closed-socket messages are never recorded; the match ignores case.
        if (lower.contains("canceled") || lower.contains("cancelled") || lower.contains("socket closed")) {
            return
        }

        val now = System.currentTimeMillis()
        val safeEndpoint = endpoint.removePrefix("https://").removePrefix("http://")
            .substringBefore("?")
            .take(80)
        val shortError = errorMessage.take(60)
        val key = "$safeEndpoint|$shortError"
        // The key is the endpoint without scheme or query, at most 80 characters, plus the first
        // 60 error characters; a repeat within 30 seconds is skipped.
        if (key == lastApiErrorKey && now - lastApiErrorAtMs < 30_000L) {
            return
        }
        lastApiErrorKey = key
        lastApiErrorAtMs = now

        appendBugReport(
            errorMessage = "API Failure ($safeEndpoint): $errorMessage",
            screenName = screenName,
            category = "API_FAILURE"
        )
    }

    /** Returns the report, cut to its last [maxChars] characters when longer. */
    fun readFullReport(context: Context? = appContextRef.get(), maxChars: Int = 12_000): String {
        // Example: a 20,000-character report with maxChars 12,000 returns "...\n" plus its last
        // 12,000 characters; read failures give an empty string.
        return runCatching {
            // Shares the write lock so a read in this process never lands between an append and
            // its trim.
            synchronized(writeLock) {
                val file = resolveBugReportFile(context)
                if (!file.exists()) return@synchronized ""
                val content = file.readText()
                if (content.length <= maxChars) {
                    content
                } else {
                    "...\n" + content.takeLast(maxChars)
                }
            }
        }.getOrDefault("")
    }

    /**
     * Example: a 130,000-byte file keeps its last 60,000 characters, cuts everything before the
     * first "\n## [" so no entry is left half cut, and gets the header back on top.
     */
    private fun trimIfOversize(file: File) {
        if (file.length() <= MAX_REPORT_BYTES) return

        val content = runCatching { file.readText() }.getOrDefault("")
        val tail = content.takeLast(KEEP_TAIL_BYTES)
        val firstEntryIndex = tail.indexOf("\n## [")
        val trimmedBody = if (firstEntryIndex >= 0) {
            tail.substring(firstEntryIndex)
        } else {
            tail
        }
        file.writeText(REPORT_HEADER + trimmedBody)
    }
}
