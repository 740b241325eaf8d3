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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.LivePoolTrade
import com.example.ui.components.PriceQuoteUnit
import com.example.ui.components.formatCompactQuotedAmount
import com.example.ui.components.formatQuotedPrice
import com.example.ui.components.formatRelativeAge
import com.example.ui.theme.crimsonCoral
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import com.example.ui.theme.solarAmber

/** One row of the live trade tape: age, side pill, amount, price and trader. */
@Composable
private fun TradeTapeRow(trade: LivePoolTrade, quoteUnit: PriceQuoteUnit, solPriceUsd: Double) {
    // Only a case-insensitive "buy" counts as a buy. Every other kind, including an empty or
    // unknown one, is drawn as SELL.
    val isBuy = trade.kind.equals("buy", ignoreCase = true)
    // One accent colours the pill's fill (16% alpha), its border (50% alpha), its text, and the
    // amount on non-whale rows.
    val accent = if (isBuy) neonMint else crimsonCoral
    // Trades of ≥$1K highlight the row as a whale.
    val isWhale = trade.volumeUsd >= 1_000.0
    // The age and the pill have fixed widths, and the trader text takes its own width. The amount
    // and price share the rest at 1 : 1.1, so price gets about 52% of the leftover space.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Age.
        Text(
            text = formatRelativeAge(trade.timestampMs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.width(38.dp),
        )
        // BUY / SELL pill.
        Surface(
            color = accent.copy(alpha = 0.16f),
            shape = RoundedCornerShape(5.dp),
            border = BorderStroke(1.dp, accent.copy(alpha = 0.5f)),
            modifier = Modifier.width(46.dp),
        ) {
            // Both labels must fit the pill's fixed 46dp width along with the 5dp side padding.
            Text(
                text = if (isBuy) "BUY" else "SELL",
                color = accent,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            )
        }
        // Keeps the amount from touching the pill, since the amount's weighted width starts right
        // after it.
        Spacer(modifier = Modifier.width(6.dp))
        // Amount in the active quote unit — whale rows are amber + bold.
        Text(
            text = (if (isWhale) "\uD83D\uDC0B " else "") +
                formatCompactQuotedAmount(trade.volumeUsd, quoteUnit, solPriceUsd),
            color = if (isWhale) solarAmber else accent,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = if (isWhale) FontWeight.Bold else FontWeight.SemiBold,
                fontFamily = monoFontFamily,
            ),
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // Price in the active quote unit.
        Text(
            text = formatQuotedPrice(trade.priceUsd, quoteUnit, solPriceUsd),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily),
            maxLines = 1,
            modifier = Modifier.weight(1.1f),
        )
        // Trader short address.
        Text(
            text = trade.makerShort,
            color = electricCyan,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/**
 * Stacks a small muted label above a bold monospace value, both top-aligned.
 */
@Composable
private fun StatCol(label: String, value: String) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // Puts a fixed 2dp gap between the label and the value.
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = value,
            style = MaterialTheme.typography.labelLarge.copy(
                fontFamily = monoFontFamily,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}
