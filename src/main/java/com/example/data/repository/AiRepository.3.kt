package com.example.data.repository

import android.util.Log
import com.example.data.model.MemecoinMarketItem
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class AiRepository {
    /**
     * Entries are only added, never removed, so a cached id is not sent again; the concurrent map
     * lets overlapping calls write safely.
     */
    private val tokenNameTranslationCache = ConcurrentHashMap<String, Pair<String, String>>() // id -> (symbol, name)

    suspend fun translateMarketTokensToEnglish(items: List<MemecoinMarketItem>): List<MemecoinMarketItem> {
        // At most 16 foreign, uncached tokens go to the model per call; the rest get the ASCII
        // fallback now and are retried on later calls.
        val uncached = items
            .filter {
                val isForeign = containsNonEnglishScript(it.name) || containsNonEnglishScript(it.symbol)
                isForeign && !tokenNameTranslationCache.containsKey(it.id)
            }
            .take(16)

        if (uncached.isNotEmpty()) {
            try {
                val entries = uncached.joinToString(separator = "\n") { token ->
                    "ID=${token.id} | SOURCE=${token.symbol} | TITLE=${token.name}"
                }
                val prompt = """
                    Translate each non-English memecoin token symbol (SOURCE) and token name (TITLE) below into short, natural English. Keep English letters/numbers intact. Return strict JSON with id, englishSource (uppercase 2-10 char English ticker), and englishTitle (English token name).

                    $entries
                """.trimIndent()

                val response = withTimeout(10_000) { getTranslationModel().generateContent(prompt) }
                val rawResponse = response.text.orEmpty()

                if (rawResponse.isNotBlank()) {
                    // Non-JSON text throws here and is logged below; those tokens then get the
                    // fallback.
                    val json = JSONObject(rawResponse)
                    val jsonArray = json.optJSONArray("items")
                    if (jsonArray != null) {
                        for (index in 0 until jsonArray.length()) {
                            val item = jsonArray.getJSONObject(index)
                            val id = item.optString("id").trim()
                            val translatedName = item.optString("englishTitle").trim()
                            val translatedSymbol = item.optString("englishSource").trim()
                            // A result is cached only with an id and an English name; a rejected
                            // or missing symbol is stored as "" so the original symbol is kept
                            // below.
                            if (id.isNotBlank() && translatedName.isNotBlank() && !containsNonEnglishScript(translatedName)) {
                                val cleanSym = if (translatedSymbol.isNotBlank() && !containsNonEnglishScript(translatedSymbol)) translatedSymbol else ""
                                tokenNameTranslationCache[id] = cleanSym to translatedName
                            }
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the generic handler
                // below.
                throw error
            } catch (error: Exception) {
                Log.w("AiRepository", "Token name translation skipped: ${error.message}")
            }
        }

        return items.map { item ->
            val cached = tokenNameTranslationCache[item.id]
            if (cached != null) {
                item.copy(
                    symbol = cached.first.ifBlank { item.symbol },
                    name = cached.second.ifBlank { item.name }
                )
            } else if (containsNonEnglishScript(item.name) || containsNonEnglishScript(item.symbol)) {
                // Fallback when no translation is cached: keep only printable ASCII characters
                val cleanedName = item.name.filter { it.code in 32..126 }.trim()
                val cleanedSymbol = item.symbol.filter { it.code in 32..126 }.trim()
                val fallbackSymbol = if (cleanedSymbol.isNotBlank()) cleanedSymbol else item.tokenAddress.take(4).uppercase()
                // E.g. chainId "sol" and address "0xab12..." with no ASCII left give symbol "0XAB"
                // and name "SOL Meme (0xab)".
                val fallbackName = if (cleanedName.isNotBlank()) cleanedName else "${item.chainId.uppercase()} Meme (${item.tokenAddress.take(4)})"
                item.copy(
                    symbol = fallbackSymbol,
                    name = fallbackName
                )
            } else {
                item
            }
        }
    }
}
