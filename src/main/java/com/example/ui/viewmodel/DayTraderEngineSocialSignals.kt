package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem
import java.util.Locale

// Social-feed readers used by DayTraderEngine's multi-bot consensus sweep.

/** Headline and snippet of a social item as one text. */
internal val SocialPulseItem.text: String
    get() = "$title $snippet"

/** Language code of the item's CT region, or null for global/all feeds. */
internal val SocialPulseItem.language: String?
    get() = when (region) {
        CtRegion.CHINESE_CT -> "zh"
        CtRegion.KOREAN_CT -> "ko"
        else -> null
    }

/**
 * True when the item mentions the token: its address, or its symbol as "$SYM", "(SYM)" or a
 * whole word, case-insensitive. Symbols under 2 characters only match through the address.
 */
internal fun SocialPulseItem.matchesToken(symbol: String, tokenAddress: String): Boolean {
    val hay = text.lowercase(Locale.US)
    val addr = tokenAddress.trim().lowercase(Locale.US)
    if (addr.isNotEmpty() && hay.contains(addr)) return true
    val sym = symbol.trim().removePrefix("$").lowercase(Locale.US)
    if (sym.length < 2) return false
    return Regex("\\\$${Regex.escape(sym)}([^a-z0-9]|$)").containsMatchIn(hay) || hay.contains("($sym)") ||
        Regex("(^|[^a-z0-9])${Regex.escape(sym)}([^a-z0-9]|$)").containsMatchIn(hay)
}

/** A Telegram hub call kept in learning memory: the hub's strategy role and the call text. */
internal data class TelegramHubSignal(val strategyRole: String, val text: String)

/**
 * Telegram calls among the memory's recent platform-buyer signals. A call with 90%+ confidence
 * counts as an asymmetric-conviction call.
 */
internal val AdaptiveLearningMemory.telegramSignals: List<TelegramHubSignal>
    get() = recentPlatformSignals
        .filter { it.platformName.contains("Telegram", ignoreCase = true) }
        .map { sig ->
            TelegramHubSignal(
                strategyRole = if (sig.confidencePct >= 90) "ASYM_CONVICTION" else "WATCH",
                text = "${sig.symbol} ${sig.summary}"
            )
        }

private val BULLISH_SOCIAL_WORDS = listOf(
    "bullish", "moon", "send", "sending", "breakout", "runner", "ape", "gem", "100x", "pump", "buy", "lfg", "accumulat"
)
private val BEARISH_SOCIAL_WORDS = listOf(
    "bearish", "rug", "scam", "honeypot", "dump", "dead", "exit", "sell", "jeet", "drain"
)
private val SOCIAL_WORD_STEMS = setOf("accumulat")

private fun String.hasSocialWord(word: String): Boolean =
    Regex("(^|[^a-z0-9])${Regex.escape(word)}" + (if (word in SOCIAL_WORD_STEMS) "" else "([^a-z0-9]|$)"))
        .containsMatchIn(this)

/**
 * Sentiment tilt of the social text about one mint, in sweep-score units: each bullish word
 * adds 100,000 and each bearish word takes 100,000 away, with the net count capped at ±4.
 */
internal fun AdaptiveLearningMemory.classifyMintSocialSentimentTilt(text: String): Double {
    if (text.isBlank()) return 0.0
    val hay = text.lowercase(Locale.US)
    val bull = BULLISH_SOCIAL_WORDS.count { hay.hasSocialWord(it) }
    val bear = BEARISH_SOCIAL_WORDS.count { hay.hasSocialWord(it) }
    return (bull - bear).coerceIn(-4, 4) * 100_000.0
}
