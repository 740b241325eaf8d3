/*
 * Fetches a token's RugCheck summary and reduces it to a lowercase mint key, a danger flag and a
 * one-line tag for prompts; any failure yields null.
 */
package com.example.data.repository

import org.json.JSONArray
import org.json.JSONObject

fun AiRepository.fetchRugCheckSummary(
    mint: String,
    sym: String
): Triple<String, Boolean, String>? {
    return try {
        val raw = executeHttpGet("https://api.rugcheck.xyz/v1/tokens/$mint/report/summary") ?: return null
        val root = JSONObject(raw)
        val score = root.optInt("score", 0)
        val risks = root.optJSONArray("risks") ?: JSONArray()
        // A score of 4500 or more counts as danger on its own, and a risk at level danger or
        // critical also sets the flag; a missing score counts as 0.
        var hasDanger = score >= 4500
        val keyRisks = mutableListOf<String>()
        for (j in 0 until risks.length()) {
            val r = risks.optJSONObject(j) ?: continue
            val level = r.optString("level").lowercase()
            val name = r.optString("name").ifBlank { r.optString("description") }
            if (level == "danger" || level == "critical") hasDanger = true
            if (name.isNotBlank()) keyRisks.add(name.take(28))
        }
        // For example, score 2000 with no danger-level risk gives WARN, and below 1500 gives
        // CLEAN.
        val tag = if (hasDanger) "DANGER" else if (score >= 1500) "WARN" else "CLEAN"
        // Only the first risk name is shown, cut to 28 characters.
        val rugLine = "$sym: RugCheck $tag (score=$score${if (keyRisks.isEmpty()) "" else ", ${keyRisks.first()}"})"
        Triple(mint.lowercase(), hasDanger, rugLine)
    } catch (e: Throwable) {
        null
    }
}
