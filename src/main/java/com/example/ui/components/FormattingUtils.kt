package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.OhlcvCandle
import com.example.ui.theme.crimsonCoral
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import com.example.ui.theme.obsidianBg
import com.example.ui.theme.slateBorder
import com.example.ui.theme.solarAmber
import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.math.abs

// Number formatting shared by the screens, and the live price chart of the token sheet.

/** Signed percent with two decimals: 3.456 gives "+3.46%", -0.5 gives "-0.50%". */
fun formatPct(pct: Double): String = String.format(Locale.US, "%+.2f%%", pct)

/**
 * USD price with as many decimals as the size needs: 1234.5 gives "$1,234.50", 0.05123 gives
 * "$0.05123" and a sub-cent memecoin price keeps four significant digits ("$0.00001234").
 */
fun formatUsdPrice(priceUsd: Double): String = "$" + formatPlainPrice(priceUsd)

/** Compact USD amount: 950 gives "$950", 12_300 gives "$12.3K", 4_560_000 gives "$4.56M". */
fun formatCompactUsd(amountUsd: Double): String = (if (amountUsd < 0) "-$" else "$") + compactNumber(abs(amountUsd))

/** A market cap in compact USD, e.g. 69_000 gives "$69.0K MC". */
fun formatMarketCap(marketCapUsd: Double): String = "${formatCompactUsd(marketCapUsd)} MC"

/** A SOL amount with four decimals: 1.5 gives "1.5000 SOL". */
fun formatSolPrice(sol: Double): String = String.format(Locale.US, "%.4f SOL", sol)

/**
 * A USD amount in the chosen quote unit. SOL is used only when a usable SOL price (above 1.0 USD)
 * is known; otherwise, and for the USD and market-cap units, the amount stays in compact USD.
 */
fun formatCompactQuotedAmount(amountUsd: Double, unit: PriceQuoteUnit, solPriceUsd: Double): String =
    if (unit == PriceQuoteUnit.SOL && solPriceUsd > 1.0) {
        (if (amountUsd < 0) "-" else "") + compactNumber(abs(amountUsd) / solPriceUsd, "") + " SOL"
    } else {
        formatCompactUsd(amountUsd)
    }

/**
 * A token price in the chosen quote unit: in SOL (when a SOL price above 1.0 USD is known) with
 * four significant digits, otherwise in USD.
 */
fun formatQuotedPrice(priceUsd: Double, unit: PriceQuoteUnit, solPriceUsd: Double): String =
    if (unit == PriceQuoteUnit.SOL && solPriceUsd > 1.0) {
        formatPlainPrice(priceUsd / solPriceUsd) + " SOL"
    } else {
        formatUsdPrice(priceUsd)
    }

/**
 * Age of an epoch-millisecond time as a short label: "45s", "12m", "5h" or "3d". A zero or
 * missing time gives "—", and a time in the future counts as "0s".
 */
fun formatRelativeAge(epochMs: Long): String {
    if (epochMs <= 0L) return "—"
    val sec = ((System.currentTimeMillis() - epochMs) / 1000L).coerceAtLeast(0L)
    return when {
        sec < 60L -> "${sec}s"
        sec < 3_600L -> "${sec / 60L}m"
        sec < 86_400L -> "${sec / 3_600L}h"
        else -> "${sec / 86_400L}d"
    }
}

private fun formatPlainPrice(price: Double): String = when {
    price.isNaN() || price.isInfinite() || price == 0.0 -> "0.00"
    abs(price) >= 1.0 -> String.format(Locale.US, "%,.2f", price)
    else -> BigDecimal(price).round(MathContext(4)).stripTrailingZeros().toPlainString()
}

private fun compactNumber(value: Double, noSuffixFormat: String = "%.0f"): String = when {
    value >= 1e9 -> String.format(Locale.US, "%.2fB", value / 1e9)
    value >= 1e6 -> String.format(Locale.US, "%.2fM", value / 1e6)
    value >= 1e3 -> String.format(Locale.US, "%.1fK", value / 1e3)
    noSuffixFormat.isEmpty() -> String.format(Locale.US, if (value >= 1.0) "%.2f" else "%.4f", value)
    else -> String.format(Locale.US, noSuffixFormat, value)
}

/**
 * Live price chart of the token sheet. It draws the real OHLCV candles when there are any, else
 * the live price ticks, as a step line, a line or candles, in the chosen quote unit. Its controls
 * pick the quote unit, the chart style and the candle timeframe (reported through
 * [onTimeframeChanged] as the GeckoTerminal timeframe and aggregate), and pan and zoom the window.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LiveTokenPriceChart(
    token: MemecoinMarketItem,
    liveTicks: List<Double>,
    candles: List<OhlcvCandle>,
    isRealOhlcv: Boolean,
    chartStyle: ChartStyle,
    solPriceUsd: Double,
    selectedQuoteUnit: PriceQuoteUnit,
    onUnitChange: (PriceQuoteUnit) -> Unit,
    onRequestSolRateRefresh: () -> Unit,
    onChartStyleChange: (ChartStyle) -> Unit,
    onTimeframeChanged: (String, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    var selectedTimeframe by remember(token.id) { mutableStateOf(ChartTimeframe.M5) }
    // Visible window: how many of the newest points are shown, and how far the window is moved
    // back from the newest point.
    var windowSize by remember(token.id) { mutableIntStateOf(0) }
    var panOffset by remember(token.id) { mutableIntStateOf(0) }

    // Market-cap quoting scales prices by fdv / price; SOL quoting divides by the SOL price.
    val mcFactor = if (token.priceUsd > 0.0 && token.fdvUsd > 0.0) token.fdvUsd / token.priceUsd else 0.0
    val useSol = selectedQuoteUnit == PriceQuoteUnit.SOL && solPriceUsd > 1.0
    val useMc = selectedQuoteUnit == PriceQuoteUnit.MC_USD && mcFactor > 0.0
    fun quote(priceUsd: Double): Double = when {
        useSol -> priceUsd / solPriceUsd
        useMc -> priceUsd * mcFactor
        else -> priceUsd
    }
    fun label(value: Double): String = when {
        useSol -> formatPlainPrice(value) + " SOL"
        useMc -> formatCompactUsd(value)
        else -> formatUsdPrice(value)
    }

    val drawCandles = chartStyle == ChartStyle.CANDLES && candles.isNotEmpty()
    val series: List<Double> = if (candles.isNotEmpty()) candles.map { it.close } else liveTicks
    val total = if (drawCandles) candles.size else series.size
    val window = if (windowSize <= 0) total else windowSize.coerceAtMost(total)
    val maxOffset = (total - window).coerceAtLeast(0)
    val offset = panOffset.coerceIn(0, maxOffset)
    val end = total - offset
    val start = (end - window).coerceAtLeast(0)

    Column(modifier = modifier.testTag("live_token_price_chart")) {
        // Quote unit picker
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            PriceQuoteUnit.entries.forEach { unit ->
                ChartChip(
                    text = unit.shortLabel,
                    selected = unit == selectedQuoteUnit,
                    accent = electricCyan,
                    tag = "chart_unit_${unit.name}"
                ) {
                    onUnitChange(unit)
                    // SOL quoting needs a SOL rate; ask for one when none is known yet.
                    if (unit == PriceQuoteUnit.SOL && solPriceUsd <= 1.0) onRequestSolRateRefresh()
                }
            }
            Spacer(Modifier.weight(1f))
            Text(
                text = if (isRealOhlcv) "REAL OHLCV" else "LIVE TICKS",
                color = if (isRealOhlcv) neonMint else solarAmber,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
        }
        Spacer(Modifier.height(6.dp))
        // Timeframe picker and chart style, wrapping onto a second line on narrow screens
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChartTimeframe.entries.forEach { tf ->
                ChartChip(
                    text = tf.label,
                    selected = tf == selectedTimeframe,
                    accent = neonMint,
                    tag = "chart_timeframe_${tf.name}"
                ) {
                    selectedTimeframe = tf
                    panOffset = 0
                    onTimeframeChanged(tf.geckoTf, tf.aggregate)
                }
            }
            Spacer(Modifier.width(6.dp))
            ChartStyle.entries.forEach { style ->
                ChartChip(
                    text = style.label,
                    selected = style == chartStyle,
                    accent = electricCyan,
                    tag = "chart_style_${style.name}"
                ) { onChartStyleChange(style) }
            }
        }
        Spacer(Modifier.height(6.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
        ) {
            if (total == 0) {
                Text(
                    text = "Waiting for live price data…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.align(Alignment.Center)
                )
            } else {
                Canvas(modifier = Modifier.matchParentSize().padding(vertical = 6.dp)) {
                    if (drawCandles) {
                        val shown = candles.subList(start, end)
                        val hi = shown.maxOf { quote(it.high) }
                        val lo = shown.minOf { quote(it.low) }
                        val range = (hi - lo).takeIf { it > 0.0 } ?: (abs(hi) * 0.01 + 1e-12)
                        fun y(v: Double) = (size.height * (1.0 - (v - lo) / range)).toFloat()
                        val slot = size.width / shown.size
                        val body = (slot * 0.6f).coerceAtLeast(1f)
                        shown.forEachIndexed { i, c ->
                            val x = slot * i + slot / 2f
                            val up = c.close >= c.open
                            val color = if (up) neonMint else crimsonCoral
                            drawLine(color, Offset(x, y(quote(c.high))), Offset(x, y(quote(c.low))), strokeWidth = 1.5f)
                            val top = y(quote(maxOf(c.open, c.close)))
                            val bottom = y(quote(minOf(c.open, c.close)))
                            drawRect(color, Offset(x - body / 2f, top), Size(body, (bottom - top).coerceAtLeast(1f)))
                        }
                    } else {
                        val shown = series.subList(start, end).map { quote(it) }
                        val hi = shown.max()
                        val lo = shown.min()
                        val range = (hi - lo).takeIf { it > 0.0 } ?: (abs(hi) * 0.01 + 1e-12)
                        fun y(v: Double) = (size.height * (1.0 - (v - lo) / range)).toFloat()
                        val stepX = if (shown.size > 1) size.width / (shown.size - 1) else size.width
                        val path = Path()
                        shown.forEachIndexed { i, v ->
                            val x = if (shown.size > 1) stepX * i else size.width / 2f
                            when {
                                i == 0 -> path.moveTo(x, y(v))
                                chartStyle == ChartStyle.STEP -> {
                                    path.lineTo(x, y(shown[i - 1]))
                                    path.lineTo(x, y(v))
                                }
                                else -> path.lineTo(x, y(v))
                            }
                        }
                        val rising = shown.last() >= shown.first()
                        drawPath(path, if (rising) neonMint else crimsonCoral, style = Stroke(width = 2.5f))
                    }
                }
            }
        }

        // Last value in the quote unit, and the pan and zoom controls
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            val last = if (candles.isNotEmpty()) candles.last().close else liveTicks.lastOrNull() ?: token.priceUsd
            Text(
                text = label(quote(last)),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelMedium.copy(fontFamily = monoFontFamily, fontWeight = FontWeight.Bold),
                modifier = Modifier.weight(1f)
            )
            IconButton(
                onClick = { panOffset = (offset + (window / 2).coerceAtLeast(1)).coerceAtMost(maxOffset) },
                enabled = offset < maxOffset
            ) { ComposableSingletonsFormattingUtilsKt.panOlderIcon() }
            IconButton(
                onClick = { panOffset = (offset - (window / 2).coerceAtLeast(1)).coerceAtLeast(0) },
                enabled = offset > 0
            ) { ComposableSingletonsFormattingUtilsKt.panNewerIcon() }
            IconButton(
                onClick = {
                    // Each tap halves the window down to 10 points; a tap at the smallest window
                    // shows the whole series again.
                    windowSize = if (window <= MIN_CHART_WINDOW) 0 else (window / 2).coerceAtLeast(MIN_CHART_WINDOW)
                    if (windowSize == 0) panOffset = 0
                },
                enabled = total > MIN_CHART_WINDOW
            ) { ComposableSingletonsFormattingUtilsKt.zoomInIcon() }
        }
    }
}

private const val MIN_CHART_WINDOW = 10

@Composable
private fun ChartChip(text: String, selected: Boolean, accent: Color, tag: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.testTag(tag),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) accent.copy(alpha = 0.2f) else obsidianBg.copy(alpha = 0.6f),
        border = BorderStroke(1.dp, if (selected) accent else slateBorder)
    ) {
        Text(
            text = text,
            color = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
