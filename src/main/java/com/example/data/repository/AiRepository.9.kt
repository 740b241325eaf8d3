package com.example.data.repository

import android.graphics.Bitmap
import com.example.data.model.BotLaunchPackage
import com.google.firebase.ai.type.ImagePart
import kotlin.Result
import kotlinx.coroutines.withTimeout

class AiRepository {

    /**
     * Square token art per bot: the primary image model first, then the pro model, then a local studio vector render.
     * [variationSeed] adds a variation hint to the prompt when it is greater than zero.
     */
    suspend fun generateBotCoinLogoBitmap(
        launchPackage: BotLaunchPackage,
        variationSeed: Int
    ): Result<Bitmap> {
        // A seed of zero or less leaves the prompt unchanged.
        val variationHint = if (variationSeed > 0) " Variation style #$variationSeed, distinct pose and neon color palette." else ""
        val fullPrompt = "Create a vibrant 1:1 square cryptocurrency token logo icon for ${launchPackage.name} (${launchPackage.ticker}) on ${launchPackage.chain.uppercase()}. ${launchPackage.imagePrompt}.$variationHint No letters, words, or watermarks."
        
        // A timeout or any exception becomes null here, so a failed call falls through to the pro
        // model instead of failing.
        val primary = runCatching {
            withTimeout(25_000L) {
                val response = getBotLogoPrimaryModel().generateContent(fullPrompt)
                // Only the first candidate's first image part counts, so a text-only reply also
                // falls through.
                response.candidates.firstOrNull()?.content?.parts?.filterIsInstance<ImagePart>()?.firstOrNull()?.image
            }
        }.getOrNull()
        if (primary != null) return Result.success(primary)

        val pro = runCatching {
            withTimeout(22_000L) {
                val response = getBotLogoProModel().generateContent(fullPrompt)
                response.candidates.firstOrNull()?.content?.parts?.filterIsInstance<ImagePart>()?.firstOrNull()?.image
            }
        }.getOrNull()
        if (pro != null) return Result.success(pro)

        // This is reached after up to 47 seconds (25 + 22) of model attempts.
        val local = createStudioVectorCoinBitmap(
            launchPackage.ticker,
            launchPackage.name,
            launchPackage.narrativeThesis,
            launchPackage.chain,
            variationSeed
        )
        // The local render means the result is always a success.
        return Result.success(local)
    }

}
