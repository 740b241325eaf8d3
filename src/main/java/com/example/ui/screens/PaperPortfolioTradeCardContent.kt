/*
 * Renders the body of a paper-trade card as a Compose extension on PaperTrade, reading the trade's
 * own fields and taking the mark price and P&L figures already worked out by the caller. Layout
 * runs top to bottom: a header with the symbol, the status badge and signed P&L, then the live
 * chart, two metric lines, an optional exit reason, and the action row. Each of the three buttons
 * gets a remembered action object that captures the callback, the trade and the mark price from
 * this composition, so a click reports the price the card last showed.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.PaperTrade
import com.example.ui.components.formatCompactUsd
import com.example.ui.components.formatPct
import com.example.ui.components.formatUsdPrice
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import com.example.ui.theme.obsidianBg
import com.example.ui.theme.slateBorder
import com.example.ui.theme.solarAmber
import java.util.Locale
import kotlin.math.abs

/** Trade card body: header with P&L, live chart, metrics and, for open trades, the controls. */
@Composable
fun PaperTrade.PaperPortfolioTradeCardContent(
    cardAccent: Color,
    markPrice: Double,
    isGain: Boolean,
    pnlUsd: Double,
    pnlPct: Double,
    onSellPartial: (PaperTrade, Double, Double) -> Unit,
    onCloseTrade: (PaperTrade, Double) -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pins the symbol group to the left edge and the P&L text to the right edge,
        // whatever their widths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = symbol,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                )
                Spacer(Modifier.width(8.dp))
                // The badge is mint only when status is exactly "OPEN"; the match is
                // case-sensitive, so any other value, "open" included, gets the slate fill and
                // variant text colour.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (status == "OPEN") neonMint.copy(alpha = 0.14f) else slateBorder,
                ) {
                    Text(
                        text = status,
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = if (status == "OPEN") neonMint else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            // The sign comes from isGain and the digits from abs(pnlUsd), so the two must agree
            // upstream; for example isGain=false with pnlUsd=-12.345 gives "-$12.35 (…)".
            // Locale.US keeps the decimal point whatever the device locale is.
            Text(
                text = "${if (isGain) "+" else "-"}$${"%.2f".format(Locale.US, abs(pnlUsd))} (${formatPct(pnlPct)})",
                color = cardAccent,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = monoFontFamily,
                ),
            )
        }
        Spacer(Modifier.height(8.dp))
        // The chart receives the whole trade plus the same accent as the P&L text, in a fixed 84dp
        // strip.
        PaperPositionLiveChart(
            this@PaperPortfolioTradeCardContent,
            cardAccent,
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp),
        )
        Spacer(Modifier.height(8.dp))
        // Size, entry and mark go through the shared formatters, so their precision is set there
        // and not here.
        Text(
            text = "Size: ${formatCompactUsd(amountUsd)} • Entry: ${formatUsdPrice(entryPriceUsd)} • Mark: ${formatUsdPrice(markPrice)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // Fees and slippage use two decimals, so feesPaidUsd=1.234 and slippagePct=0.5 show as
        // "$1.23" and "0.50%". TP and SL go through toInt(), which truncates: 7.9 shows as 7.
        Text(
            text = "Fees: $${"%.2f".format(Locale.US, feesPaidUsd)} • Slip: ${"%.2f%%".format(Locale.US, slippagePct)}" +
                " • TP +${takeProfitPct.toInt()}% / SL -${stopLossPct.toInt()}%",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // isNotBlank hides a reason made only of whitespace as well as an empty one.
        if (exitReason.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = exitReason,
                color = electricCyan,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The controls appear under the same exact "OPEN" test as the badge, so closed trades show
        // no buttons.
        if (status == "OPEN") {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // remember keeps the same action instance across recompositions until the
                // callback, the trade or markPrice changes. When markPrice changes, a new action
                // is built with the new price.
                OutlinedButton(
                    onClick = remember(onSellPartial, this@PaperPortfolioTradeCardContent, markPrice) {
                        PaperPortfolioSellPartialAction(onSellPartial, this@PaperPortfolioTradeCardContent, markPrice)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, solarAmber.copy(alpha = 0.65f)),
                ) {
                    PaperSellPartialLabel()
                }
                // This button also goes through onSellPartial, with 50.0 as its percentage, so it
                // never calls onCloseTrade.
                OutlinedButton(
                    onClick = remember(onSellPartial, this@PaperPortfolioTradeCardContent, markPrice) {
                        PaperPortfolioCloseAction(onSellPartial, this@PaperPortfolioTradeCardContent, markPrice)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, electricCyan.copy(alpha = 0.7f)),
                ) {
                    PaperCloseFirstLabel()
                }
                // Weights 1, 1 and 1.2 share the width left after the two 8dp gaps. The close
                // button gets 1.2/3.2 = 37.5% of it and the others 31.25% each.
                Button(
                    onClick = remember(onCloseTrade, this@PaperPortfolioTradeCardContent, markPrice) {
                        PaperPortfolioCloseTradeAction(onCloseTrade, this@PaperPortfolioTradeCardContent, markPrice)
                    },
                    modifier = Modifier
                        .weight(1.2f)
                        .height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = electricCyan,
                        contentColor = obsidianBg,
                    ),
                ) {
                    PaperCloseTradeLabel()
                }
            }
        }
    }
}

/** Sells 25% of the open trade at the mark price the card was drawn with. */
private class PaperPortfolioSellPartialAction(
    private val onSellPartial: (PaperTrade, Double, Double) -> Unit,
    private val trade: PaperTrade,
    private val markPrice: Double,
) : () -> Unit {
    /**
     * The percentage is passed as 25.0, a whole-number percent and not a fraction, followed by the
     * captured mark price.
     */
    override fun invoke() = onSellPartial(trade, 25.0, markPrice)
}

/** Sells half of the open trade at the mark price the card was drawn with. */
private class PaperPortfolioCloseAction(
    private val onSellPartial: (PaperTrade, Double, Double) -> Unit,
    private val trade: PaperTrade,
    private val markPrice: Double,
) : () -> Unit {
    /**
     * This is the same call shape as the 25% action, with 50.0 in the percentage slot.
     */
    override fun invoke() = onSellPartial(trade, 50.0, markPrice)
}

/** Closes the whole trade at the mark price the card was drawn with. */
private class PaperPortfolioCloseTradeAction(
    private val onCloseTrade: (PaperTrade, Double) -> Unit,
    private val trade: PaperTrade,
    private val markPrice: Double,
) : () -> Unit {
    /**
     * No percentage is passed here; onCloseTrade takes only the trade and the price.
     */
    override fun invoke() = onCloseTrade(trade, markPrice)
}

/**
 * maxLines = 1 keeps the label on one line inside a button that takes about a third of the row.
 */
@Composable
private fun PaperSellPartialLabel() {
    Text(
        "Sell 25%",
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
        color = solarAmber,
        maxLines = 1,
    )
}

/**
 * The amber and cyan label colours match the borders of their buttons, 65% and 70% alpha amber and
 * cyan.
 */
@Composable
private fun PaperCloseFirstLabel() {
    Text(
        "Sell 50%",
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
        color = electricCyan,
        maxLines = 1,
    )
}

/**
 * obsidianBg text matches the contentColor set on the filled cyan button, so the label stays dark
 * on the cyan container.
 */
@Composable
private fun PaperCloseTradeLabel() {
    Text(
        "Close 100%",
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
        color = obsidianBg,
        maxLines = 1,
    )
}
