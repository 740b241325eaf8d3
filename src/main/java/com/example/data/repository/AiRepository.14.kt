package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.data.model.DayTraderStats
import com.example.data.model.ExternalOracleSnapshot
import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.generationConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

class AiRepository(private val context: Context? = null) {

    private val botSupervisorModelDelegate = lazy { createBotSupervisorModel() }
    private val botSupervisorModel get() = botSupervisorModelDelegate.value

    /**
     * Deterministic verdict for the market regime summary card.
     */
    private fun deriveRegimeVerdict(oracle: ExternalOracleSnapshot, stats: DayTraderStats): String {
        // A missing reading defaults to 50, which sits between 30 and 55, so it falls through to
        // the profit check.
        val fg = oracle.fearGreedValue ?: 50
        return when {
            // Branch order matters: high-risk contracts override any fear/greed reading.
            oracle.highRiskMintAddresses.isNotEmpty() -> "Caution • High-Risk Contracts Detected"
            fg >= 70 -> "Euphoric Meme Breakout Tape"
            fg >= 55 -> "Bullish Accumulation Regime"
            fg <= 30 -> "Fearful Chop • Strict Scalp Mode"
            stats.netProfitUsd > 0 -> "Disciplined Profit Compounding"
            else -> "Selective All-Weather Scalp"
        }
    }

    private fun createBotSupervisorModel(): GenerativeModel = Firebase.ai.generativeModel(
        modelName = "gemini-3.5-flash-lite",
        generationConfig = generationConfig {
            temperature = 0.2f
        }
    )

    /**
     * Live-bot supervision: produces an actionable corrective / encouraging directive from recent bot telemetry + errors.
     * Hard timeout + total fallback guarantees deterministic output even if Gemini is throttled.
     */
    suspend fun consultBotSupervisor(
        botName: String,
        modeLabel: String,
        telemetrySummary: String,
        recentErrors: List<String> = emptyList()
    ): Result<String> {
        // Built before the try so every path, whether timeout, error or empty reply, returns
        // Result.success; callers never receive a failure.
        val fallback = buildDeterministicSupervisorCounsel(botName, modeLabel, telemetrySummary, recentErrors)
        return try {
            // At most four errors go into the prompt.
            val errContext = if (recentErrors.isEmpty()) "No recent errors." else recentErrors.take(4).joinToString(" | ")
            val prompt = """
                You are an autonomous 1-second crypto trading bot supervisor for $botName ($modeLabel).
                Telemetry: $telemetrySummary
                Recent Errors: $errContext
                Respond in ONE concise actionable sentence (<= 160 chars) stating the best immediate risk/profit/health directive. Plain text only.
            """.trimIndent()

            // On timeout this yields null rather than throwing, so a slow model call after 8000 ms
            // ends up returning the fallback.
            val resp = withTimeoutOrNull(8000L) {
                botSupervisorModel.generateContent(prompt).text?.trim()
            }
            // Collapses all whitespace runs, including newlines, to single spaces and caps the
            // reply at 190 chars. A null or blank reply falls back.
            val safe = resp?.replace(Regex("\\s+"), " ")?.take(190).orEmpty()
            Result.success(if (safe.isBlank()) fallback else safe)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w("AiRepository", "Supervisor AI fallback for $botName: ${t.message}")
            Result.success(fallback)
        }
    }

    private fun buildDeterministicSupervisorCounsel(
        botName: String,
        modeLabel: String,
        telemetrySummary: String,
        recentErrors: List<String>
    ): String {
        val errCount = recentErrors.size
        return when {
            // An error matching both this and the RPC branch gets the slippage message.
            errCount > 0 && recentErrors.any { it.contains("slippage", ignoreCase = true) || it.contains("6001") } ->
                "$botName ($modeLabel): Elevated swap slippage detected — keeping tight liquidity filter & auto-retrying clean routes."
            errCount > 0 && recentErrors.any { it.contains("rpc", ignoreCase = true) || it.contains("timeout", ignoreCase = true) } ->
                "$botName ($modeLabel): RPC latency spike logged — rotating fastest Solana node & preserving gas buffer."
            errCount > 0 ->
                "$botName ($modeLabel): ${errCount} issue(s) isolated in error ring-buffer — auto-healer monitoring recovery."
            else ->
                "$botName ($modeLabel): All telemetry healthy — enforcing strict stops, trailing profit locks & 15s cache sweeps."
        }
    }

    private companion object {
        val KNOWN_EXISTING_MEMES = setOf(
            ""
        )
    }
}
