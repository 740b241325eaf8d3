/*
 * Renders one day-trade position as a card: a header with avatar, symbol, open or sold status and
 * profit, a size and price breakdown line, a small price chart with a market-cap overlay, the buy
 * and exit reasons, and blacklist and sell-all buttons. DayTraderPositionRow holds the position,
 * display values the caller has already worked out (statusColor, openedStr, isBlacklisted) and the
 * callbacks, and calling the instance as a composable emits the UI. The chart comes from the
 * private BoughtCoinChartWithMarketCap, which scales the price history into the canvas height. The
 * buttons hold no state of their own; they forward the token address, the whole position or its id
 * to the callbacks passed in.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.example.ui.components.formatCompactUsd
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.DayTradePosition
import com.example.ui.components.TokenAvatar
import com.example.ui.components.formatPct
import com.example.ui.components.formatUsdPrice
import com.example.ui.theme.crimsonCoral
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import com.example.ui.theme.obsidianBg
import com.example.ui.theme.textSecondary

import java.util.Locale

/**
 * Holds everything one row needs to draw. isBlacklisted decides the exit-line color, the blacklist
 * button's label and colors, and which of the two blacklist callbacks a click fires. idx is used
 * only in the blacklist button's test tag.
 */
class DayTraderPositionRow(
    private val position: DayTradePosition,
    private val isBlacklisted: Boolean,
    private val statusColor: Color,
    private val openedStr: String,
    private val idx: Int,
    private val onUnblacklistToken: (String) -> Unit,
    private val onBlacklistPosition: (DayTradePosition) -> Unit,
    private val onSellAllPosition: (String) -> Unit
) {

    /**
     * Declared as an operator invoke so an instance is called like a composable function, e.g.
     * DayTraderPositionRow(...)(), and it lays everything out in one vertical column.
     */
    @Composable
    @Suppress("LongMethod", "ComplexMethod")
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header Row: Symbol and PnL ($ and %)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the left side all the leftover width, so the profit column on
                // the right keeps its natural size and long symbols wrap instead of pushing it
                // off.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TokenAvatar(position.symbol, position.iconUrl, 26.dp)
                    Spacer(modifier = Modifier.width(6.dp))
                    Column {
                        // The label depends only on isClosed, so a position that has been partly
                        // sold still reads OPEN.
                        val closedPrefix = if (position.isClosed) "100% SOLD ALL" else "OPEN"
                        Text(
                            text = "${position.symbol} • $closedPrefix",
                            color = statusColor,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontWeight = FontWeight.Bold,
                                fontFamily = monoFontFamily
                            )
                        )
                        // The chain id is uppercased, while the dex id is shown exactly as stored.
                        Text(
                            text = "$openedStr • ${position.chainId.uppercase()} (${position.dexId})",
                            color = textSecondary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Column(
                    horizontalAlignment = Alignment.End
                ) {
                    // A "+" is added for zero and positive values, and negatives get their minus
                    // sign from the format itself: 12.5 gives "+$12.50", while -3.2 gives
                    // "$-3.20".
                    Text(
                        text = (if (position.netProfitUsd >= 0) "+" else "") + String.format(Locale.US, "$%.2f", position.netProfitUsd),
                        color = statusColor,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.Bold,
                            fontFamily = monoFontFamily
                        )
                    )
                    Text(
                        text = formatPct(position.rawPnlPct),
                        color = statusColor,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFamily = monoFontFamily
                        )
                    )
                }
            }

            // Size line: Amount Invested + Entry/Current Price legend (or Realized/Remaining if scaling out)
            val breakdown = buildString {
                // toInt truncates toward zero, so 99.99 invested is shown as $99.
                val investedUsdInt = position.investedUsd.toInt()
                val investedSolStr = String.format(Locale.US, "%.4f", position.investedSol)
                append("Size: $$investedUsdInt ($investedSolStr◎)")
                // The fee segment appears only when the fees are greater than zero.
                if (position.feesPaidUsd > 0) {
                    append(" • Fee $${String.format(Locale.US, "%.2f", position.feesPaidUsd)}")
                }
                // Under Locale.US, "%,.2f" groups thousands with commas, e.g. 1234567.891 becomes
                // "1,234,567.89".
                if (position.tokenAmount > 0) append(" • ${String.format(Locale.US, "%,.2f", position.tokenAmount)} ${position.symbol}")
                // The banked segment replaces the entry → current prices only when the position is
                // open, has realized gains and has no active moonbag; in every other case the
                // entry and current prices are shown.
                if (position.realizedUsd > 0 && !position.isClosed && !position.isMoonbagActive) {
                    append(" • Banked +$${String.format(Locale.US, "%.2f", position.realizedUsd)} (${position.remainingPct}% left)")
                } else {
                    append(" • Entry ${formatUsdPrice(position.entryPriceUsd)} → ${formatUsdPrice(position.currentPriceUsd)}")
                }
            }
            // This color test ignores isMoonbagActive, so an open moonbag position with realized
            // gains is drawn in mint even though its text shows the entry and current prices.
            Text(
                text = breakdown,
                color = if (position.realizedUsd > 0 && !position.isClosed) neonMint else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily)
            )

            // Price chart with market cap overlay
            BoughtCoinChartWithMarketCap(
                position = position,
                height = 54.dp
            )

            // ifBlank supplies a default rationale carrying the confluence score when entryReason
            // is empty or only whitespace.
            val rationale = position.entryReason.ifBlank {
                "A+ Confluence (${position.confluenceScore}/99): Strong 5m buyer pressure & verified liquidity."
            }
            Text(
                text = "Why Bought: $rationale",
                color = electricCyan,
                style = MaterialTheme.typography.labelSmall
            )

            // The exit line appears only when exitReason has non-blank text, and its color follows
            // isBlacklisted rather than the profit.
            if (position.exitReason.isNotBlank()) {
                Text(
                    text = "Exit: ${position.exitReason}",
                    color = if (isBlacklisted) crimsonCoral else neonMint,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                )
            }

            // Action Buttons Prominent: Blacklist & Sell All
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The lambda is remembered with the blacklist flag, the position and both
                // callbacks as keys, so it is rebuilt when any of them changes; a lambda that held
                // an old isBlacklisted would call the wrong callback.
                val blacklistClick = remember(isBlacklisted, onUnblacklistToken, position, onBlacklistPosition) {
                    {
                        // Toggles the blacklist state of this position's token
                        if (isBlacklisted) {
                            onUnblacklistToken(position.tokenAddress)
                        } else {
                            onBlacklistPosition(position)
                        }
                    }
                }
                // Folding idx into the test tag gives each row's blacklist button its own tag for
                // UI tests.
                OutlinedButton(
                    onClick = blacklistClick,
                    modifier = Modifier
                        .weight(1f)
                        .minimumInteractiveComponentSize()
                        .height(40.dp)
                        .testTag("history_row_blacklist_${idx}"),
                    shape = RoundedCornerShape(8.dp),
                    border = androidx.compose.foundation.BorderStroke(
                        1.dp,
                        if (isBlacklisted) neonMint.copy(alpha = 0.85f) else crimsonCoral.copy(alpha = 0.85f)
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = if (isBlacklisted) "Unblacklist ${position.symbol}" else "Blacklist ${position.symbol}",
                        color = if (isBlacklisted) neonMint else crimsonCoral,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }

                // Sell All appears only for open positions. On a closed row the blacklist button
                // is the only weighted child, so it takes the full width.
                if (!position.isClosed) {
                    // This passes the position id, while unblacklisting passes the token address.
                    val sellAllClick = remember(onSellAllPosition, position) {
                        { onSellAllPosition(position.id) }
                    }
                    Button(
                        onClick = sellAllClick,
                        modifier = Modifier
                            .weight(1f)
                            .minimumInteractiveComponentSize()
                            .height(40.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = crimsonCoral,
                            contentColor = obsidianBg
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = "Sell All",
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Small price chart of a bought coin: its recorded prices as a line, a dashed entry line, and the
 * current and peak market cap over the top-left corner.
 */
@Composable
private fun BoughtCoinChartWithMarketCap(position: DayTradePosition, height: Dp) {
    // Non-positive prices are left out of the history. If fewer than two remain, the fallback pair
    // is forced to at least 1e-12, which keeps both points positive, so the line always has two or
    // more points.
    val points = remember(position.priceHistoryUsd, position.entryPriceUsd, position.currentPriceUsd) {
        // Non-positive prices are dropped; with fewer than two left the line runs entry → current.
        val h = position.priceHistoryUsd.filter { it > 0.0 }
        if (h.size >= 2) h else listOf(position.entryPriceUsd, position.currentPriceUsd).map { it.coerceAtLeast(1e-12) }
    }
    // The color compares the current price with the entry price, not with the first point of the
    // history.
    val lineColor = if (position.currentPriceUsd >= position.entryPriceUsd) neonMint else crimsonCoral
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(obsidianBg.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
    ) {
        // matchParentSize gives the canvas the box's size, and the vertical padding keeps the
        // highest and lowest points off the rounded edges.
        Canvas(modifier = Modifier.matchParentSize().padding(vertical = 4.dp)) {
            // The entry price is clamped in the same way as the fallback points, so the dashed
            // line and the price line share one scale.
            val entry = position.entryPriceUsd.coerceAtLeast(1e-12)
            // Taking the entry price into hi and lo keeps the dashed entry line inside the drawn
            // range even when every price sits above or below it.
            val hi = maxOf(points.max(), entry)
            val lo = minOf(points.min(), entry)
            // With a flat chart, e.g. all points and the entry at 2.0, hi equals lo and the range
            // becomes 2.0 * 0.01 + 1e-12, which puts every point and the entry line at the bottom
            // instead of dividing by zero.
            val range = (hi - lo).takeIf { it > 0.0 } ?: (hi * 0.01 + 1e-12)
            // y maps lo to the bottom (size.height) and hi to the top (0), because canvas y grows
            // downward.
            fun y(v: Double) = (size.height * (1.0 - (v - lo) / range)).toFloat()
            // This spreads the points evenly across the width: with 5 points and a width of 200
            // px, stepX is 50 and the points sit at x = 0, 50, 100, 150 and 200. coerceAtLeast(1)
            // guards against a division by zero.
            val stepX = size.width / (points.size - 1).coerceAtLeast(1)
            val path = Path()
            // The path starts at x = 0 for the first point and joins each later point with a
            // straight segment.
            points.forEachIndexed { i, v -> if (i == 0) path.moveTo(0f, y(v)) else path.lineTo(stepX * i, y(v)) }
            // The dashed entry line is drawn before the price path, so the path paints over it
            // where they cross.
            drawLine(
                color = textSecondary.copy(alpha = 0.6f),
                start = Offset(0f, y(entry)),
                end = Offset(size.width, y(entry)),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))
            )
            drawPath(path, lineColor, style = Stroke(width = 2f))
        }
        // This text is placed after the Canvas, so it draws on top of the chart, and with the
        // Box's default top-start alignment it sits in the top-left corner.
        Text(
            text = "MC ${formatCompactUsd(position.currentMarketCapUsd)} • Peak ${formatCompactUsd(position.peakMarketCapUsd)}",
            color = textSecondary,
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
