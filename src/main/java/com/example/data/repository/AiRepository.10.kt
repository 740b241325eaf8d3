package com.example.data.repository

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class AiRepository {

    fun createStudioVectorCoinBitmap(
        ticker: String,
        name: String,
        narrative: String,
        chain: String,
        variationSeed: Int
    ): Bitmap {
        val size = 1024
        val cx = size * 0.5f
        val cy = size * 0.47f
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Strips one leading "$", upper-cases and keeps at most 8 characters, then re-adds the
        // "$". A blank result falls back to "MOON" first. For example, " $pepe " becomes "$PEPE".
        val cleanTicker = "$" + ticker.trim().removePrefix("$").uppercase(Locale.US).take(8).ifBlank { "MOON" }
        // String.hashCode is fixed by the Java spec, so the same four strings and seed always give
        // the same hash and the same image.
        val combinedHash = abs((cleanTicker + name + narrative + chain).hashCode() + variationSeed * 7919)

        // Neon palettes: background, primary, secondary, accent
        val palettes = listOf(
            intArrayOf(0xFF070C1A.toInt(), 0xFF00FFA3.toInt(), 0xFF00E5FF.toInt(), 0xFFA855F7.toInt()),
            intArrayOf(0xFF140E04.toInt(), 0xFFF3BA2F.toInt(), 0xFFFF6B00.toInt(), 0xFF00E5FF.toInt()),
            intArrayOf(0xFF060D24.toInt(), 0xFF0052FF.toInt(), 0xFF00E5FF.toInt(), 0xFF00FFA3.toInt()),
            intArrayOf(0xFF120722.toInt(), 0xFFC084FC.toInt(), 0xFFFF2E93.toInt(), 0xFF00FFA3.toInt()),
            intArrayOf(0xFF081914.toInt(), 0xFF10B981.toInt(), 0xFFFBBF24.toInt(), 0xFF38BDF8.toInt()),
            intArrayOf(0xFF1A090D.toInt(), 0xFFFF4D6D.toInt(), 0xFFFFBE0B.toInt(), 0xFF00F5D4.toInt())
        )

        val lower = (name + " " + narrative).lowercase(Locale.US)
        // Checked in order, so a chain string holding both "bsc" and "base" maps to 1.
        val chainSeed = when {
            chain.contains("bnb", ignoreCase = true) || chain.contains("bsc", ignoreCase = true) -> 1
            chain.contains("base", ignoreCase = true) -> 2
            else -> 0
        }

        // With seed 0, each chain can only land on its own palette or the next one. Otherwise the
        // hash is ignored: chain "base" with seed 3 gives (2 + 3) % 6 = 5.
        val pIndex = if (variationSeed == 0) {
            (chainSeed + (combinedHash % 2)) % palettes.size
        } else {
            (chainSeed + variationSeed) % palettes.size
        }
        val p = palettes[pIndex]
        val bgDark = p[0]
        val neonPrimary = p[1]
        val neonSecondary = p[2]
        val neonAccent = p[3]

        // 1. BACKGROUND
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // In Kotlin, and/or are infix and evaluate left to right. This keeps the RGB and swaps
            // in a new alpha byte, so the centre stops are translucent.
            shader = RadialGradient(
                cx, cy, size * 0.72f,
                intArrayOf(neonPrimary and 0x00FFFFFF or 0x38000000, neonSecondary and 0x00FFFFFF or 0x1E000000, bgDark),
                floatArrayOf(0f, 0.52f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        // The bitmap starts transparent, and the gradient's inner stops are see-through. This
        // solid fill gives them something to blend over.
        canvas.drawColor(bgDark)
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), bgPaint)

        // Hacker Cyber Grid
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = neonSecondary and 0x00FFFFFF or 0x16000000
            strokeWidth = 2f
            style = Paint.Style.STROKE
        }
        // 1..7 skips the edges. That gives seven lines each way, 128 px apart, from 128 to 896.
        for (i in 1..7) {
            val pos = i * (size / 8f)
            canvas.drawLine(pos, 0f, pos, size.toFloat(), gridPaint)
            canvas.drawLine(0f, pos, size.toFloat(), pos, gridPaint)
        }

        // Scattered Data Nodes Swarm
        val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        for (i in 0..21) {
            // `%` and `*` bind left to right, so the degree value is reduced to 0..359 before it
            // is converted to radians.
            val angle = (combinedHash + i * 137) % 360 * (Math.PI / 180.0)
            // Distance from the coin centre is 310..474 px, so dots fall around and beyond the 416
            // px ring.
            val dist = (310f + (combinedHash + i * 53) % 165)
            val px = cx + (dist * cos(angle)).toFloat()
            val py = cy + (dist * sin(angle)).toFloat()
            val radius = 3f + (i % 4) * 2.2f
            starPaint.color = if (i % 2 == 0) neonPrimary else neonSecondary
            // Assigned after color, because setting a colour also overwrites alpha. Values run
            // from 150 to 230.
            starPaint.alpha = 150 + (i % 5) * 20
            canvas.drawCircle(px, py, radius, starPaint)
        }

        // 2. COIN RINGS AND FACE
        val ringOuterRadius = 416f
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 26f
            // With null positions the colours are spread evenly. Repeating neonPrimary at the end
            // hides the seam where the sweep wraps.
            shader = SweepGradient(
                cx, cy,
                intArrayOf(neonPrimary, neonSecondary, neonAccent, neonPrimary),
                null
            )
        }
        // The 26 px stroke spans radius 403..429. With cy at 481.28, the top edge sits about 52 px
        // below the bitmap top.
        canvas.drawCircle(cx, cy, ringOuterRadius, ringPaint)

        // Crisp Inner Neon Contour
        val innerRimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            color = neonSecondary and 0x00FFFFFF or 0x99000000.toInt()
        }
        canvas.drawCircle(cx, cy, 382f, innerRimPaint)

        val coinFacePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = RadialGradient(
                cx, cy - 50f, 380f,
                intArrayOf(neonPrimary and 0x00FFFFFF or 0x2E000000, bgDark),
                null,
                Shader.TileMode.CLAMP
            )
        }
        // Radius 376 stays inside the rim's inner edge (382 - 3 = 379), so the face never covers
        // the inner contour.
        canvas.drawCircle(cx, cy, 376f, coinFacePaint)

        // 3. DYNAMIC AGENT AVATAR ARCHETYPES (A SUPERHERO/ROBOT/BEAST DESIGN)
        val agentType = if (variationSeed > 0) {
            (combinedHash + variationSeed) % 6
        } else when {
            // Only a positive seed skips these keyword tests. Tests are plain substrings checked
            // in order, so "catbot" gives 3, not 4.
            lower.contains("pepe") || lower.contains("frog") || lower.contains("chill") -> 1
            lower.contains("bull") || lower.contains("ox") || lower.contains("moo") -> 2
            lower.contains("cat") || lower.contains("kitty") || lower.contains("mew") || lower.contains("neko") -> 3
            lower.contains("ai") || lower.contains("agent") || lower.contains("bot") || lower.contains("clanker") -> 4
            lower.contains("dragon") || lower.contains("long") || lower.contains("bnb") || lower.contains("cz") -> 5
            else -> combinedHash % 6
        }

        val characterFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(
                cx - 200f, cy - 220f, cx + 200f, cy + 220f,
                intArrayOf(neonPrimary, neonSecondary),
                null,
                Shader.TileMode.CLAMP
            )
        }

        val mechanicalArmorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = 0xFF0E1629.toInt() // Mecha Asset Deep Steel
        }

        val neonWireframePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 10f
            color = neonPrimary
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        // The else branch covers type 5.
        when (agentType) {
            0 -> { // POINTED EARS WITH AN ANGULAR HEAD
                val leftEar = Path().apply {
                    moveTo(cx - 175f, cy - 60f); lineTo(cx - 210f, cy - 275f); lineTo(cx - 55f, cy - 155f); close()
                }
                val rightEar = Path().apply {
                    moveTo(cx + 175f, cy - 60f); lineTo(cx + 210f, cy - 275f); lineTo(cx + 55f, cy - 155f); close()
                }
                canvas.drawPath(leftEar, characterFillPaint)
                canvas.drawPath(rightEar, characterFillPaint)
                val headPath = Path().apply {
                    moveTo(cx, cy - 185f); lineTo(cx + 195f, cy - 65f); lineTo(cx + 150f, cy + 115f); lineTo(cx, cy + 210f); lineTo(cx - 150f, cy + 115f); lineTo(cx - 195f, cy - 65f); close()
                }
                // Fill first and outline second, so the neon stroke stays on top of the dark body.
                // Every branch uses this order.
                canvas.drawPath(headPath, mechanicalArmorPaint)
                canvas.drawPath(headPath, neonWireframePaint)
            }
            1 -> { // THE CYBER PEPE BOT
                canvas.drawCircle(cx - 95f, cy - 135f, 88f, characterFillPaint)
                canvas.drawCircle(cx + 95f, cy - 135f, 88f, characterFillPaint)
                val headRect = RectF(cx - 215f, cy - 120f, cx + 215f, cy + 185f)
                canvas.drawRoundRect(headRect, 115f, 115f, mechanicalArmorPaint)
                canvas.drawRoundRect(headRect, 115f, 115f, neonWireframePaint)
            }
            2 -> { // HORNED BULL HEAD WITH NOSE RING
                val leftHorn = Path().apply {
                    moveTo(cx - 140f, cy - 95f); quadTo(cx - 295f, cy - 180f, cx - 235f, cy - 290f); quadTo(cx - 165f, cy - 220f, cx - 80f, cy - 135f); close()
                }
                val rightHorn = Path().apply {
                    moveTo(cx + 140f, cy - 95f); quadTo(cx + 295f, cy - 180f, cx + 235f, cy - 290f); quadTo(cx + 165f, cy - 220f, cx + 80f, cy - 135f); close()
                }
                canvas.drawPath(leftHorn, characterFillPaint)
                canvas.drawPath(rightHorn, characterFillPaint)
                val bullBody = Path().apply {
                    moveTo(cx - 165f, cy - 125f); lineTo(cx + 165f, cy - 125f); lineTo(cx + 190f, cy + 45f); lineTo(cx + 115f, cy + 195f); lineTo(cx - 115f, cy + 195f); lineTo(cx - 190f, cy + 45f); close()
                }
                canvas.drawPath(bullBody, mechanicalArmorPaint)
                canvas.drawPath(bullBody, neonWireframePaint)
                val physicsRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = 14f; color = neonSecondary
                }
                // The ring is centred 185 px below cy, overlapping the bottom edge of the body at
                // cy + 195.
                canvas.drawCircle(cx, cy + 185f, 44f, physicsRing)
            }
            3 -> { // CAT HEAD WITH WHISKERS
                val leftEar = Path().apply {
                    moveTo(cx - 180f, cy - 40f); lineTo(cx - 175f, cy - 245f); lineTo(cx - 35f, cy - 150f); close()
                }
                val rightEar = Path().apply {
                    moveTo(cx + 180f, cy - 40f); lineTo(cx + 175f, cy - 245f); lineTo(cx + 35f, cy - 150f); close()
                }
                canvas.drawPath(leftEar, characterFillPaint)
                canvas.drawPath(rightEar, characterFillPaint)
                canvas.drawCircle(cx, cy + 10f, 185f, mechanicalArmorPaint)
                canvas.drawCircle(cx, cy + 10f, 185f, neonWireframePaint)
                val ionTailWires = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = 6f; color = neonSecondary; strokeCap = Paint.Cap.ROUND
                }
                canvas.drawLine(cx - 140f, cy + 45f, cx - 235f, cy + 30f, ionTailWires)
                canvas.drawLine(cx - 140f, cy + 75f, cx - 235f, cy + 85f, ionTailWires)
                canvas.drawLine(cx + 140f, cy + 45f, cx + 235f, cy + 30f, ionTailWires)
                canvas.drawLine(cx + 140f, cy + 75f, cx + 235f, cy + 85f, ionTailWires)
            }
            4 -> { // THE AI COMMANDER WIREFRAME HEXAGON
                val cyberCirclePath = Path().apply {
                    for (i in 0..5) {
                        // Angles -30, 30, ..., 270 put one vertex straight up. Canvas y grows
                        // downward, so i = 5 lands at (cx, cy - 210), where the antenna starts.
                        val angleDeg = 60.0 * i - 30.0
                        val angleRad = Math.toRadians(angleDeg)
                        val x = cx + (210.0 * cos(angleRad)).toFloat()
                        val y = cy + (210.0 * sin(angleRad)).toFloat()
                        if (i == 0) moveTo(x, y) else lineTo(x, y)
                    }
                    close()
                }
                canvas.drawPath(cyberCirclePath, mechanicalArmorPaint)
                canvas.drawPath(cyberCirclePath, neonWireframePaint)
                canvas.drawLine(cx, cy - 210f, cx, cy - 285f, neonWireframePaint)
                canvas.drawCircle(cx, cy - 295f, 22f, characterFillPaint)
            }
            else -> { // SPIKED CREST HEAD
                val spikeSpoke = Path().apply {
                    moveTo(cx, cy - 280f); lineTo(cx + 75f, cy - 150f); lineTo(cx + 215f, cy - 220f); lineTo(cx + 175f, cy - 20f); lineTo(cx + 135f, cy + 175f); lineTo(cx, cy + 225f); lineTo(cx - 135f, cy + 175f); lineTo(cx - 175f, cy - 20f); lineTo(cx - 215f, cy - 220f); lineTo(cx - 75f, cy - 150f); close()
                }
                canvas.drawPath(spikeSpoke, mechanicalArmorPaint)
                canvas.drawPath(spikeSpoke, neonWireframePaint)
            }
        }

        // 4. CYBER VISOR
        val visorPath = Path().apply {
            moveTo(cx - 145f, cy - 38f)
            lineTo(cx - 20f, cy - 12f)
            lineTo(cx + 20f, cy - 12f)
            lineTo(cx + 145f, cy - 38f)
            lineTo(cx + 125f, cy + 22f)
            lineTo(cx, cy + 38f)
            lineTo(cx - 125f, cy + 22f)
            close()
        }

        val visorLensPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(
                cx - 150f, cy, cx + 150f, cy,
                intArrayOf(neonSecondary, 0xFFFFFFFF.toInt(), neonPrimary),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawPath(visorPath, visorLensPaint)

        // White sparks inside the visor
        val brightSparkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = 0xFFFFFFFF.toInt()
        }
        canvas.drawCircle(cx - 72f, cy - 8f, 12f, brightSparkPaint)
        canvas.drawCircle(cx + 72f, cy - 8f, 12f, brightSparkPaint)

        // Vibrant Cybernetic Laser Mouth Slot
        val mouthPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 9f; color = neonPrimary; strokeCap = Paint.Cap.ROUND
        }
        val mouthPath = Path().apply {
            moveTo(cx - 65f, cy + 95f); quadTo(cx, cy + 135f, cx + 65f, cy + 95f)
        }
        canvas.drawPath(mouthPath, mouthPaint)

        // 5. TICKER LABEL (BOTTOM PILL)
        val tagRect = RectF(cx - 230f, size.toFloat() - 175f, cx + 230f, size.toFloat() - 75f)
        val tagFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = 0xE6080E1E.toInt() // Cyber deep navy tint
        }
        val tagStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            shader = LinearGradient(tagRect.left, tagRect.top, tagRect.right, tagRect.bottom, neonPrimary, neonSecondary, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(tagRect, 50f, 50f, tagFillPaint)
        canvas.drawRoundRect(tagRect, 50f, 50f, tagStrokePaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textSize = 54f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // ascent is negative and descent positive. Shifting by half their sum moves the baseline
        // so the glyphs sit centred on y = 899.
        val textOffsetY = tagRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2.0f
        canvas.drawText(cleanTicker, cx, textOffsetY, textPaint)

        return bmp
    }

    /**
     * Takes everything from the first '{' to the last '}', with no brace balancing. For example,
     * "ok {\"a\":{}} end" gives "{\"a\":{}}". Input without such a pair is returned unchanged.
     */
    private fun extractJsonObject(raw: String): String {
        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')
        return if (start >= 0 && end > start) {
            raw.substring(start, end + 1)
        } else {
            raw
        }
    }

}
