package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.components.formatPct
import com.example.ui.theme.monoFontFamily
import java.util.Locale
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Summary row for one closed paper trade: result, size and fees on the left, net PnL on the right.
@Composable
private fun RadarPaperTradeSummaryRow(
    isWin: Boolean,
    closed: com.example.data.model.PaperTrade,
    pnlColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            val planText = if (isWin) "WIN" else "LOSS"
            // Locale.US keeps "." as the decimal mark on any device. Size is rounded to whole
            // dollars.
            Text(
                text = "$planText • Size $${"%.0f".format(Locale.US, closed.amountUsd)} • Fees $${"%.2f".format(Locale.US, closed.feesPaidUsd)}",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
            // A blank exit reason leaves out the second line entirely.
            if (closed.exitReason.isNotBlank()) {
                Text(
                    text = closed.exitReason,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        val prefix = if (isWin) "+" else "-"
        // The sign comes from isWin and abs() drops the value's own sign, so a loss never shows
        // "--". For example, -3.456 becomes "-$3.46".
        val usdAmt = "${prefix}$${"%.2f".format(Locale.US, abs(closed.netPnlUsd))}"
        Text(
            text = "$usdAmt (${formatPct(closed.netPnlPct)})",
            color = pnlColor,
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = monoFontFamily
            )
        )
    }
}

@Composable
private fun ActivePaperTradeLiveCard(
    trade: com.example.data.model.PaperTrade,
    onSellPartial: (Double) -> Unit,
    onCloseAll: () -> Unit
) {
    val pnlUsd = trade.netPnlUsd
    val pnlPct = trade.netPnlPct
    // Exactly zero PnL counts as a gain and gets the mint accent.
    val isGain = pnlUsd >= 0.0
    val accent = if (isGain) com.example.ui.theme.NeonMint else com.example.ui.theme.CrimsonCoral

    // The clock is read only during composition, so the held time moves on only when this card
    // recomposes.
    val nowMs = System.currentTimeMillis()
    // A negative gap, such as an open time later than now, is clamped so it shows "0s". For
    // example, 125000 ms gives 125 s, shown as "2m 5s".
    val heldSec = (nowMs - trade.openedAtMs).coerceAtLeast(0L) / 1000L
    val heldStr = if (heldSec >= 60L) {
        val m = heldSec / 60L
        val s = heldSec % 60L
        "${m}m ${s}s"
    } else {
        "${heldSec}s"
    }

    // The fraction is clamped to 0..1 and then truncated. For example, 0.999 shows 99 and 1.2
    // shows 100.
    val remainPct = (trade.remainingFraction.coerceIn(0.0, 1.0) * 100.0).toInt()

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("active_paper_position_card"),
        shape = RoundedCornerShape(14.dp),
        color = com.example.ui.theme.SlateSurface,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.55f))
    ) {
        activePaperTradeLiveCardLambda158(
            trade, accent, remainPct, heldStr, isGain, pnlUsd, pnlPct, onSellPartial, onCloseAll
        )
    }
}
