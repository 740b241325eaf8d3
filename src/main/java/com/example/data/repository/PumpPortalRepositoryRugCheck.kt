/*
 * Runs a quick RugCheck summary lookup for a Solana mint and condenses it into a
 * RugCheckFastAudit. Each listed risk is sorted by keyword matching and level into severe flags or
 * short warnings. Being rugged, having a score of 6500 or more, or having any severe flag makes
 * the result unsafe with a reason. Blacklisting is set by severe risk or a score of 8000 or more.
 * Otherwise the result is marked safe with a summary.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaCrypto
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PumpPortalRepository.fetchRugCheckFastAudit(mintAddress: String): RugCheckFastAudit {
        val cleanMint = mintAddress.trim()
        // An address that fails validation returns the default audit without any network call.
        if (!SolanaCrypto.isValidSolanaAddress(cleanMint)) return RugCheckFastAudit()

        // A timeout, an exception caught by runCatching, a non-success status or an unusable body
        // all produce null here, which falls through to the fallback audit marked safe.
        return withTimeoutOrNull(1500L) {
            runCatching {
                val request = Request.Builder()
                    .url("https://api.rugcheck.xyz/v1/tokens/$cleanMint/report/summary")
                    .header("Accept", "application/json")
                    .get()
                    .build()

                val call = fastHttpClient.newCall(request)
                // The OkHttp call timeout bounds the blocking execute, because the coroutine
                // timeout alone cannot interrupt a blocking call.
                call.timeout().timeout(1500L, TimeUnit.MILLISECONDS)
                call.execute().use { response ->
                    if (!response.isSuccessful) return@withTimeoutOrNull null
                    val bodyStr = response.body?.string().orEmpty()
                    // A body that does not start with a brace is rejected before JSONObject
                    // parsing.
                    if (bodyStr.isBlank() || !bodyStr.trim().startsWith("{")) return@withTimeoutOrNull null

                    val json = JSONObject(bodyStr)
                    // A missing score counts as 0 and a missing rugged flag as false, so a sparse
                    // report passes unless its risks say otherwise.
                    val score = json.optInt("score", 0)
                    val rugged = json.optBoolean("rugged", false)
                    val risks = json.optJSONArray("risks") ?: JSONArray()

                    val severeFlags = mutableListOf<String>()
                    val warnings = mutableListOf<String>()
                    // severeRisk feeds shouldBlacklist and can be true while severeFlags is empty,
                    // when a severe risk has a blank name.
                    var severeRisk = rugged

                    for (i in 0 until risks.length()) {
                        val node = risks.optJSONObject(i) ?: continue
                        val level = node.optString("level").lowercase()
                        // The label falls back to the description when name is blank, and combined
                        // lowercases both for keyword matching.
                        val name = node.optString("name").ifBlank { node.optString("description") }.trim()
                        val desc = node.optString("description").trim()
                        val combined = "$name $desc".lowercase()

                        // Critical risks of these kinds do not count as severe on their own
                        val isOfficiallyAccepted = combined.contains("lp providers") || combined.contains("mutable metadata") ||
                            combined.contains("low liquidity") || combined.contains("lp unlocked") || combined.contains("top 10 holders")

                        // These keywords make a risk severe at any level, and a creator mention
                        // counts only alongside rug, scam or dump. For example, "Freeze Authority"
                        // at level warn is still severe.
                        val isSevere = combined.contains("known rug") || combined.contains("rugged") ||
                            combined.contains("honeypot") || combined.contains("scam") || combined.contains("malicious") ||
                            combined.contains("freeze authority") || combined.contains("permanent delegate") ||
                            combined.contains("transfer fee") || combined.contains("single holder ownership") ||
                            combined.contains("creator").let { hasCreator ->
                                if (hasCreator) {
                                    combined.contains("rug") || combined.contains("scam") || combined.contains("dump")
                                } else false
                            }

                        // A critical level is severe unless an accepted keyword matched, but a
                        // keyword hit overrides acceptance. Danger or warn entries become warnings
                        // of at most 36 characters, and any other entry is dropped.
                        if (isSevere || (level == "critical" && !isOfficiallyAccepted)) {
                            if (name.isNotBlank()) severeFlags.add(name.take(44))
                            severeRisk = true
                        } else if ((level == "danger" || level == "warn") && name.isNotBlank()) {
                            warnings.add(name.take(36))
                        }
                    }

                    val isHighRiskScore = score >= 6500
                    // Score 7000 with no severe flags blocks with the score reason but is not
                    // blacklisted, since 7000 is below 8000 and severeRisk is false.
                    val shouldBlock = rugged || isHighRiskScore || severeFlags.isNotEmpty()

                    if (shouldBlock) {
                        val blockReason = when {
                            rugged -> "RugCheck: Confirmed RUGGED token/dev!"
                            // The reasons are checked in order: rugged first, then up to two
                            // severe flag names joined by a bullet, and otherwise the score
                            // reason.
                            severeFlags.isNotEmpty() -> "RugCheck Dev/Scam Alert (score=$score): ${severeFlags.take(2).joinToString(" • ")}"
                            else -> "RugCheck High-Risk Score ($score >= 6500)"
                        }
                        RugCheckFastAudit(
                            isSafe = false,
                            shouldBlacklist = severeRisk || score >= 8000,
                            riskScore = score,
                            unsafeReason = blockReason,
                            riskSummary = blockReason
                        )
                    } else {
                        // Only the first warning appears in the summary.
                        val successMsg = if (warnings.isEmpty()) "RugCheck CLEAN ($score)" else "RugCheck OK ($score • ${warnings.first()})"
                        RugCheckFastAudit(
                            isSafe = true,
                            shouldBlacklist = false,
                            riskScore = score,
                            riskSummary = successMsg
                        )
                    }
                }
            }.getOrNull()
        } ?: RugCheckFastAudit(isSafe = true, riskSummary = "RugCheck timeout (fallback local 8-vector shield)")
    }
