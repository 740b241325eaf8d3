package com.example.data.repository

import android.util.Log
import com.example.data.model.BotLaunchOverrides
import com.example.data.model.BotLaunchPackage
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class AiRepository {

    suspend fun generateFullBotLaunchPackage(
        socialPulse: List<SocialPulseItem>,
        hotTokens: List<MemecoinMarketItem>,
        customNarrative: String,
        targetChain: String,
        platformName: String,
        excludedSymbols: Set<String>,
        overrides: BotLaunchOverrides
    ): Result<BotLaunchPackage> {
        // Example: " $pepe-2! " becomes "PEPE2"; at most 10 characters, so it may end up blank.
        val manualTicker = overrides.customTicker.trim().uppercase()
            .removePrefix("$")
            .replace(Regex("[^A-Z0-9]"), "")
            .take(10)
        val manualName = overrides.customName.trim().take(64)
        // The user's own ticker is filtered out so it is never treated as already taken.
        val bannedSet = (KNOWN_EXISTING_MEMES + excludedSymbols + hotTokens.map { it.symbol.uppercase() })
            .map { it.removePrefix("$").trim().uppercase() }
            .filter { it.isNotBlank() && it != manualTicker }
            .toSet()

        // AI text is skipped only when both ticker and name survive cleanup; otherwise the model
        // still fills the gaps.
        if (overrides.skipAiTextIfCustom && manualTicker.isNotBlank() && manualName.isNotBlank()) {
            return Result.success(
                buildCustomOverrideLaunchPackage(
                    cleanSym = manualTicker,
                    coinName = manualName,
                    customNarrative = customNarrative,
                    targetChain = targetChain,
                    platformName = platformName,
                    overrides = overrides
                )
            )
        }

        return try {
            val socialContext = socialPulse.take(6).joinToString("\n") { it.toString() }
                .ifBlank { "Fresh untapped lunar / AI agent / multi-chain SOL + BNB + Base community meta." }

            val customHints = buildString {
                if (manualTicker.isNotBlank()) append("Must use ticker \$$manualTicker. ")
                if (manualName.isNotBlank()) append("Must use coin name \"$manualName\". ")
                // The generic narrative hint is added only when there is no ticker, name or theme
                // hint.
                if (customNarrative.isNotBlank()) append("Theme focus: \"${customNarrative.take(160)}\".")
                else if (isEmpty()) append("Pick the sharpest uncreated CT narrative for $targetChain.")
            }

            val prompt = """
                You are an elite Memecoin Dev Guru & Launch Strategist for $platformName ($targetChain) with deep expertise in bonding curves, BubbleMaps holder distribution, KOTH psychology, CN/KR/US CT rotation, and viral mascot art.
                $customHints
                Never reuse existing tickers: ${bannedSet.take(35).joinToString(", ")}.
                Output complete English JSON covering:
                - ticker, name, narrativeThesis, tokenDescription (<=160 chars)
                - xHandle, xLaunchPost, xThreadReply, telegramSlug, telegramRaidMsg, websiteSlug, websiteTagline
                - bondingCurvePlan (supply, curve split, graduation threshold)
                - recommendedDevAllocationPct (safe % to avoid BubbleMaps red flags)
                - peakLaunchWindow (best UTC / CT overlap)
                - kothMilestonePlan (from KOTH \$30K -> DexScreener update -> DEX graduation)
                - imagePrompt (vivid NO-TEXT 1:1 mascot logo art prompt)
                - originalityProof

                Live CT headlines:
                $socialContext
            """.trimIndent()

            // Any failure of the primary model, including its timeout, falls through to the fast model.
            val rawResponse = try {
                // The primary model gets 22 s; if it fails, the fast model gets another 18 s, so
                // one call can take about 40 s before giving up.
                withTimeout(PIPELINE_AI_TIMEOUT_MS) {
                    getBotLaunchPrimaryModel().generateContent(prompt).text?.trim().orEmpty()
                }
            } catch (primaryErr: Throwable) {
                withTimeout(INTERACTIVE_AI_TIMEOUT_MS) {
                    getBotLaunchFastModel().generateContent(prompt).text?.trim().orEmpty()
                }
            }
            // A blank reply throws so the outer catch builds the offline fallback kit.
            if (rawResponse.isBlank()) throw IllegalStateException("Empty AI launch kit response")
            val jsonStr = extractJsonObject(rawResponse)
            val json = JSONObject(jsonStr)

            // The cleanup chain applies only to the AI ticker; manualTicker was already cleaned
            // above.
            val rawSym = if (manualTicker.isNotBlank()) manualTicker else json.optString("ticker", "").trim()
                .uppercase().removePrefix("$").replace(Regex("[^A-Z0-9]"), "")
            val cleanSym = if (rawSym.isBlank() || (rawSym in bannedSet && manualTicker.isBlank())) {
                generateFreshUniqueTicker(customNarrative, targetChain, bannedSet)
            } else rawSym.take(10)

            val formattedTicker = "\$$cleanSym"
            // The "name" default applies only when the key is absent; ifBlank also covers an empty
            // value.
            val coinName = if (manualName.isNotBlank()) manualName else json.optString("name", cleanSym).take(64).ifBlank { "$cleanSym Protocol" }
            // "bnb"/"bsc" is tested before "base", and anything unmatched counts as Solana.
            val chainSuffix = when {
                targetChain.contains("bnb", true) || targetChain.contains("bsc", true) -> "bnb"
                targetChain.contains("base", true) -> "base"
                else -> "sol"
            }
            // Example: ticker PEPE on "BNB Chain" gives "@pepebnb".
            val fallbackHandle = "@${cleanSym.lowercase()}$chainSuffix"
            // A custom handle wins over the AI one; either gets a leading "@" if it lacks one.
            val xHandle = (overrides.customXHandle.trim().ifBlank { null })
                ?.let { if (it.startsWith("@")) it else "@$it" }
                ?: json.optString("xHandle", fallbackHandle).let { h ->
                    if (h.startsWith("@")) h else "@$h"
                }

            val xLaunchPost = json.optString(
                "xLaunchPost",
                "$formattedTicker ($coinName) dev deployed fresh on $platformName ($targetChain) — 0% tax, liquidity live, community takeover incoming."
            ).let {
                // Prefix the ticker if the post lacks it, then cap the length.
                val p = if (it.contains(formattedTicker, true)) it else "$formattedTicker ($coinName) $it"
                // The cap counts the added prefix; ticker (≤11) plus name (≤64) always fit within
                // 250.
                p.take(250)
            }
            // If encoding fails the intent URL still opens, with empty text.
            val encodedTweetText = try { URLEncoder.encode(xLaunchPost, "UTF-8") } catch (e: Throwable) { "" }
            val xIntentUrl = "https://x.com/intent/tweet?text=$encodedTweetText"

            // Order matters: full URLs pass as-is, "@name" and bare names map to t.me, and
            // "t.me/x" gains a scheme. An AI slug keeps only [a-z0-9_].
            val telegramUrl = (overrides.customTelegramUrl.trim().ifBlank { null })?.let {
                when {
                    it.startsWith("http") -> it
                    it.startsWith("@") -> "https://t.me/${it.removePrefix("@")}"
                    it.contains("t.me/") -> "https://$it"
                    else -> "https://t.me/$it"
                }
            } ?: "https://t.me/${json.optString("telegramSlug", "${cleanSym.lowercase()}portal").lowercase().replace(Regex("[^a-z0-9_]"), "").ifBlank { "${cleanSym.lowercase()}portal" }}"

            val websiteUrl = (overrides.customWebsiteUrl.trim().ifBlank { null })?.let {
                if (it.startsWith("http")) it else "https://$it"
            } ?: json.optString("websiteSlug", "${cleanSym.lowercase()}.fun")
                .removePrefix("https://").removePrefix("http://").trim()
                .let { "https://${it.ifBlank { "${cleanSym.lowercase()}.fun" }}" }

            // A custom description is used as given, without the 160-character limit asked of the
            // AI.
            val tokenDesc = overrides.customDescription.trim().ifBlank {
                json.optString("tokenDescription", "$coinName ($formattedTicker) — $platformName fair launch on $targetChain.")
            }

            val pkg = BotLaunchPackage(
                ticker = formattedTicker,
                name = coinName,
                chain = targetChain.lowercase(),
                narrativeThesis = json.optString("narrativeThesis", customNarrative.ifBlank { "First-mover uncreated $targetChain CT narrative." }),
                tokenDescription = tokenDesc,
                xHandle = xHandle,
                xLaunchPost = xLaunchPost,
                xThreadReply = json.optString("xThreadReply", "Mint/Freeze Revoked • LP Auto-Burn on Graduation • Dev Moonbag Active."),
                xIntentUrl = xIntentUrl,
                telegramUrl = telegramUrl,
                telegramRaidMsg = json.optString("telegramRaidMsg", "Welcome to $formattedTicker Portal — raids & DexScreener boost live!"),
                websiteUrl = websiteUrl,
                websiteTagline = json.optString("websiteTagline", "$coinName — Untapped first-mover culture meme on $targetChain."),
                assignedPlatform = platformName,
                bondingCurvePlan = json.optString("bondingCurvePlan", "800M Bonding Curve • 200M DEX LP @ \$69K Graduation ($platformName)"),
                recommendedDevAllocationPct = json.optString("recommendedDevAllocationPct", "1.8% – 2.9% (BubbleMaps Clean Check)"),
                peakLaunchWindow = json.optString("peakLaunchWindow", "14:00–17:00 UTC (US/EU + Asia Liquidity Overlap)"),
                kothMilestonePlan = json.optString("kothMilestonePlan", "Hit \$30K KOTH -> Pay DexScreener Enhanced -> Drive \$69K Graduation"),
                imagePrompt = json.optString(
                    "imagePrompt",
                    "Square 1:1 memecoin mascot avatar for $coinName, sleek neon cyber mascot creature centered on deep midnight indigo backdrop, bold crisp vector illustration, high contrast, no text"
                ),
                originalityProof = json.optString("originalityProof", "Brand-new $formattedTicker narrative synthesized from un-tokenized $targetChain CT chatter.")
            )
            Result.success(pkg)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Cloud AI launch package fallback synthesized cleanly: ${e.message}")
            Result.success(
                synthesizeLatestGuruLaunchKitFallback(
                    manualTicker = manualTicker,
                    manualName = manualName,
                    customNarrative = customNarrative,
                    socialPulse = socialPulse,
                    hotTokens = hotTokens,
                    targetChain = targetChain,
                    platformName = platformName,
                    bannedSet = bannedSet,
                    overrides = overrides
                )
            )
        }
    }

    private companion object {
        private const val TAG = "AiRepository"

        /**
         * Empty, so only excludedSymbols and hot-token symbols fill bannedSet.
         */
        val KNOWN_EXISTING_MEMES: Set<String> = setOf()

        private const val PIPELINE_AI_TIMEOUT_MS = 22_000L
        private const val INTERACTIVE_AI_TIMEOUT_MS = 18_000L
    }
}
