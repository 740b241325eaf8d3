package com.example.ui.screens

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.formatCompactUsd
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import com.example.ui.theme.obsidianBg
import com.example.ui.theme.slateBorder
import com.example.ui.theme.textSecondary
import kotlin.math.max
import kotlin.math.min

private fun DrawScope.drawBondingCurve(
    history: List<Double>,
    entryMC: Double,
    tp1MC: Double,
    tp2MC: Double,
    accent: Color,
    textMeasurer: TextMeasurer
) {
    val priceAxisWidth = 74.dp.toPx()
    val chartW = (size.width - priceAxisWidth).coerceAtLeast(1f)

    // Data points for the step-line; the last point is the live MC.
    val mcPoints = if (history.size >= 2) history
    else listOf(entryMC, history.lastOrNull() ?: entryMC)
    val liveMC = mcPoints.last()

    val rawMin = mcPoints.minOrNull() ?: entryMC
    val rawMax = mcPoints.maxOrNull() ?: tp1MC
    // Padding keeps the entry and TP1 levels inside the plot with some margin. For example, entry
    // 10,000 makes the floor at most 8,500, and TP1 50,000 makes the ceiling at least 55,000.
    val minV = min(rawMin, entryMC * 0.85)
    val maxV = max(rawMax, tp1MC * 1.1)
    // The 100 floor keeps the divisions in mcY and the grid labels from dividing by zero when
    // every value is equal, as with a flat history where entry equals TP1.
    val range = (maxV - minV).coerceAtLeast(100.0)

    val padY = size.height * 0.14f
    val usableH = (size.height - 2f * padY).coerceAtLeast(1f)
    val height = size.height

    /** Map any MC value to a canvas Y coordinate. */
    fun mcY(mc: Double): Float {
        // Values outside minV..maxV are pinned to the top or bottom edge instead of being drawn
        // off the canvas.
        val norm = ((mc - minV) / range).toFloat().coerceIn(0f, 1f)
        return height - padY - norm * usableH
    }

    val axisLabelStyle = TextStyle(
        color = textSecondary,
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = monoFontFamily
    )
    val axisHeaderStyle = axisLabelStyle.copy(
        color = electricCyan,
        fontWeight = FontWeight.Bold
    )

    drawText(
        textLayoutResult = textMeasurer.measure("MC ($)", axisHeaderStyle),
        topLeft = Offset(chartW + 6.dp.toPx(), 1.dp.toPx())
    )

    val gridLevels = listOf(0f, 0.5f, 1f)
    gridLevels.forEach { f ->
        val gy = padY + usableH * f
        val priceAtLine = maxV - (f * range)
        drawLine(
            color = slateBorder.copy(alpha = 0.55f),
            start = Offset(0f, gy),
            end = Offset(chartW, gy),
            strokeWidth = 0.8f.dp.toPx()
        )
        val label = textMeasurer.measure(formatCompactUsd(priceAtLine), axisLabelStyle)
        drawText(
            textLayoutResult = label,
            topLeft = Offset(
                chartW + 6.dp.toPx(),
                (gy - label.size.height / 2f).coerceIn(
                    12.dp.toPx(),
                    size.height - label.size.height
                )
            )
        )
    }

    drawLine(
        color = slateBorder,
        start = Offset(chartW, 0f),
        end = Offset(chartW, size.height),
        strokeWidth = 1.dp.toPx()
    )

    val yEntry = mcY(entryMC)
    drawLine(
        color = textSecondary.copy(alpha = 0.45f),
        start = Offset(0f, yEntry),
        end = Offset(chartW, yEntry),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
    )
    val yTp1 = mcY(tp1MC)
    drawLine(
        color = neonMint.copy(alpha = 0.45f),
        start = Offset(0f, yTp1),
        end = Offset(chartW, yTp1),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
    )
    // TP2 line only when it fits on the chart.
    if (tp2MC <= maxV) {
        val yTp2 = mcY(tp2MC)
        drawLine(
            color = electricCyan.copy(alpha = 0.40f),
            start = Offset(0f, yTp2),
            end = Offset(chartW, yTp2),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
        )
    }

    // mcPoints always holds at least two values, so the divisor is at least 1. For example, five
    // points across 300px gives a step of 75px.
    val stepX = chartW / (mcPoints.size - 1).coerceAtLeast(1)
    val pts: List<Offset> = mcPoints.mapIndexed { i, mc ->
        Offset(i * stepX, mcY(mc))
    }

    val stepFill = Path()
    pts.forEachIndexed { i, pt ->
        if (i == 0) stepFill.moveTo(pt.x, pt.y)
        else {
            // Moving horizontally first and then vertically draws a staircase instead of diagonal
            // segments.
            stepFill.lineTo(pt.x, pts[i - 1].y)
            stepFill.lineTo(pt.x, pt.y)
        }
    }

    // The fill is built on a separate path so the closing edges down to the bottom are never
    // stroked.
    val fillDeck = Path().apply {
        addPath(stepFill)
        lineTo(pts.last().x, height)
        lineTo(pts.first().x, height)
        close()
    }
    drawPath(
        path = fillDeck,
        brush = Brush.verticalGradient(
            colors = listOf(accent.copy(alpha = 0.25f), Color.Transparent)
        )
    )

    drawPath(
        path = stepFill,
        color = accent,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Square, join = StrokeJoin.Miter)
    )

    val yLive = mcY(liveMC)
    drawLine(
        color = accent.copy(alpha = 0.8f),
        start = Offset(0f, yLive),
        end = Offset(chartW, yLive),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f), 0f)
    )

    val liveLabelText = formatCompactUsd(liveMC)
    val lp = TextStyle(
        color = obsidianBg,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = monoFontFamily
    )
    val liveMcLayout = textMeasurer.measure(liveLabelText, lp)
    // The chip is capped so it never spills past the axis column.
    val chipW = (liveMcLayout.size.width + 8.dp.toPx()).coerceAtMost(priceAxisWidth - 4.dp.toPx())
    val chipH = liveMcLayout.size.height + 5.dp.toPx()
    // The upper bound is raised to 11dp when the canvas is short, because coerceIn throws if its
    // minimum exceeds its maximum.
    val chipY = (yLive - chipH / 2f).coerceIn(11.dp.toPx(), (size.height - chipH).coerceAtLeast(11.dp.toPx()))
    val chipX = chartW + 3.dp.toPx()

    drawRoundRect(
        color = accent,
        topLeft = Offset(chipX, chipY),
        size = Size(chipW, chipH),
        cornerRadius = CornerRadius(4.dp.toPx())
    )
    drawText(
        textLayoutResult = liveMcLayout,
        topLeft = Offset(chipX + 4.dp.toPx(), chipY + 2.5f.dp.toPx())
    )
}
