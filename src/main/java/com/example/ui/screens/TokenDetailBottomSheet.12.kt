package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.example.data.model.PaperTrade
import com.example.ui.components.formatUsdPrice
import com.example.ui.theme.crimsonCoral
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import com.example.ui.theme.obsidianBg

@Composable
fun PaperPositionLiveChart(
    trade: PaperTrade,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    val points = remember(
        trade.priceHistoryUsd,
        trade.entryPriceUsd,
        trade.currentPriceUsd,
    ) {
        // Non-positive prices are dropped, and the result always holds at least two points so the
        // path has a segment; one point is paired with the entry price.
        val h = trade.priceHistoryUsd.filter { it > 0.0 }
        when {
            h.size >= 2 -> h
            h.size == 1 -> listOf(trade.entryPriceUsd.coerceAtLeast(1e-12), h.first())
            else -> listOf(
                trade.entryPriceUsd.coerceAtLeast(1e-12),
                trade.effectiveMarkPriceUsd.coerceAtLeast(1e-12),
            )
        }
    }
    val entryPx = trade.entryPriceUsd.coerceAtLeast(1e-12)
    // Take-profit is at least 1% above entry; entry 2.0 with 20% gives 2.4.
    val tpPx = entryPx * (1.0 + trade.takeProfitPct.coerceAtLeast(1.0) / 100.0)
    // Stop-loss distance is kept within 1–90%, so the level stays positive; entry 2.0 with 10%
    // gives 1.8.
    val slPx = entryPx * (1.0 - trade.stopLossPct.coerceIn(1.0, 90.0) / 100.0)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(obsidianBg.copy(alpha = 0.72f)),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 10.dp),
        ) {
            drawPositionChart(points, entryPx, tpPx, slPx, accent)
        }
        Text(
            text = "ENTRY ${formatUsdPrice(entryPx)}",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily),
            color = electricCyan.copy(alpha = 0.85f),
        )
    }
}

private fun DrawScope.drawPositionChart(
    points: List<Double>,
    entryPx: Double,
    tpPx: Double,
    slPx: Double,
    accent: Color,
) {
    val w = size.width
    val h = size.height
    if (w <= 2f || h <= 2f) return
    var minY = (points + entryPx).minOrNull() ?: entryPx
    var maxY = (points + entryPx).maxOrNull() ?: entryPx
    // Floors the span at 1.5% of entry so a flat history never collapses the scale; entry 100 with
    // every point at 100 gives span 1.5, padded by 0.27 on each side.
    val span = (maxY - minY).coerceAtLeast(entryPx * 0.015)
    minY -= span * 0.18
    maxY += span * 0.18
    val rangeY = (maxY - minY).coerceAtLeast(1e-12)
    fun yFor(px: Double): Float {
        // Clamped so out-of-range prices stay inside the canvas; Y is flipped because canvas Y
        // grows downward.
        val t = (((px - minY) / rangeY).toFloat()).coerceIn(0f, 1f)
        return h - t * h
    }
    val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))
    // Target and stop lines are drawn only when they fall inside the padded range, while entry is
    // always inside because it joins the min/max.
    if (minY <= tpPx && tpPx <= maxY) {
        val y = yFor(tpPx)
        drawLine(
            color = neonMint.copy(alpha = 0.45f),
            start = Offset(0f, y),
            end = Offset(w, y),
            strokeWidth = 1.8f,
            pathEffect = dash,
        )
    }
    if (minY <= slPx && slPx <= maxY) {
        val y = yFor(slPx)
        drawLine(
            color = crimsonCoral.copy(alpha = 0.45f),
            start = Offset(0f, y),
            end = Offset(w, y),
            strokeWidth = 1.8f,
            pathEffect = dash,
        )
    }
    val entryY = yFor(entryPx)
    drawLine(
        color = electricCyan.copy(alpha = 0.65f),
        start = Offset(0f, entryY),
        end = Offset(w, entryY),
        strokeWidth = 2.2f,
        pathEffect = dash,
    )
    // The last point lands at x = w, where the end dot is drawn.
    val stepX = if (points.size > 1) w / (points.size - 1) else w
    val linePath = Path()
    val fillPath = Path()
    points.forEachIndexed { i, pt ->
        val xPos = i * stepX
        val yPos = yFor(pt)
        if (i == 0) {
            linePath.moveTo(xPos, yPos)
            // The fill starts on the bottom edge and closes along it under the line.
            fillPath.moveTo(xPos, h)
            fillPath.lineTo(xPos, yPos)
        } else {
            linePath.lineTo(xPos, yPos)
            fillPath.lineTo(xPos, yPos)
        }
    }
    fillPath.lineTo(w, h)
    fillPath.close()
    drawPath(
        path = fillPath,
        brush = Brush.verticalGradient(
            colors = listOf(accent.copy(alpha = 0.28f), Color.Transparent),
        ),
    )
    drawPath(
        path = linePath,
        color = accent,
        style = Stroke(width = 3.5f, cap = StrokeCap.Round),
    )
    val lastY = yFor(points.last())
    drawCircle(color = accent.copy(alpha = 0.28f), radius = 10f, center = Offset(w, lastY))
    drawCircle(color = accent, radius = 5f, center = Offset(w, lastY))
}
