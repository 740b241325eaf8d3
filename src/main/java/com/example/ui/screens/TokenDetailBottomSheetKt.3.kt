package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.LivePoolTrade
import com.example.data.model.MemecoinMarketItem
import com.example.ui.components.PriceQuoteUnit
import com.example.ui.components.formatCompactQuotedAmount
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.NeonMint
import com.example.ui.theme.SlateBorder
import com.example.ui.viewmodel.TokenActivityUiState

// Content of the live activity tape card: a header, a column of headers and the trade rows,
// or a status line with the recent ticks.
@Composable
private fun ColumnScope.LiveActivityTapeCard(
    tokenActivityState: TokenActivityUiState,
    trades: List<LivePoolTrade>,
    token: MemecoinMarketItem,
    quoteUnit: PriceQuoteUnit,
    solPriceUsd: Double,
    liveTicks: List<Double>,
    onOpenGmgn: () -> Unit,
    activeUnitLabel: String
) {
    Column(
        modifier = Modifier
            .padding(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Live pulse
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(NeonMint)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Icon(
                    imageVector = Icons.Rounded.SwapVert,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = ElectricCyan
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "LIVE ACTIVITY (GMGN TAPE)",
                    color = ElectricCyan,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                )
            }
            
            // View on GMGN Button directly in header
            OutlinedButton(
                onClick = onOpenGmgn,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                border = BorderStroke(1.dp, NeonMint.copy(alpha = 0.55f)),
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.height(30.dp)
            ) {
                // The label uses the small style to fit the fixed 30dp button height.
                Text("View on GMGN", color = NeonMint, style = MaterialTheme.typography.labelSmall)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Quick Tier Overview Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // These counts come from the token's 5m totals, not from the trades list, so they
            // still show when the tape is empty. The fallback line sums the same two values as its
            // transaction count.
            val buysDisplay = token.buys5m
            val sellsDisplay = token.sells5m
            Text(
                text = "5m: $buysDisplay Buys / $sellsDisplay Sells",
                color = NeonMint,
                style = MaterialTheme.typography.labelSmall
            )
            // The hourly counts use B/S abbreviations so both summaries fit on one row.
            Text(
                text = "1h: ${token.buys1h}B / ${token.sells1h}S",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Main Tape Panel
        if (tokenActivityState is TokenActivityUiState.Loading && trades.isEmpty()) {
            // The spinner shows only while loading with no trades yet, so a reload that still has
            // earlier trades keeps them on screen instead of blanking the tape.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = ElectricCyan, strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(10.dp))
                Text("Streaming live DEX buy & sell transactions...", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        } else if (trades.isNotEmpty()) {
            // Header columns
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                ,
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // AGE and TYPE keep fixed widths and MAKER keeps its own width, so the unit and
                // price columns split the rest at about 1 : 1.1.
                Text("AGE", modifier = Modifier.width(38.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Text("TYPE", modifier = Modifier.width(46.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                // The amount column header follows the active unit label, so it changes when the
                // quote unit changes.
                Text(activeUnitLabel, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Text("PRICE", modifier = Modifier.weight(1.1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Text("MAKER", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }

            HorizontalDivider(color = SlateBorder)

            // Transactions Stream
            trades.take(12).forEach { trade ->
                TradeTapeRow(trade, quoteUnit = quoteUnit, solPriceUsd = solPriceUsd)
                // Only the first 12 trades are drawn, and each is followed by a half-alpha
                // divider, so the last row also ends with a line.
                HorizontalDivider(color = SlateBorder.copy(alpha = 0.5f))
            }
        } else {
            // No trades yet: show the order flow metrics and the recent ticks
            Text(
                "Live DEX Order Flow Active: ${token.buys5m + token.sells5m} txns in 5m • ${formatCompactQuotedAmount(token.volume5m, quoteUnit, solPriceUsd)} volume.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            
            // With no ticks, the spacer and the label are both skipped, so only the order-flow
            // line stays.
            if (liveTicks.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                // Shows at most the four newest ticks, oldest first. With ticks [1, 2, 3, 4, 5]
                // this gives "2 -> 3 -> 4 -> 5", each formatted in the quote unit. With fewer than
                // four ticks, all of them are shown.
                val lastTicksStr = liveTicks.takeLast(4)
                    .joinToString(" -> ") { formatCompactQuotedAmount(it, quoteUnit, solPriceUsd) }
                Text(
                    text = "Recent Ticks: $lastTicksStr",
                    color = ElectricCyan,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
