/*
 * Renders the body of one watchlist card: a header row with the token's avatar, symbol, chain and
 * alert threshold beside its price and optional one-hour change, then an action row. It keeps no
 * state of its own. Every change goes out through the two callbacks, so the caller owns the new
 * threshold value and the removal. The shown price comes from displayPrice rather than from live,
 * so it still appears when no live market item exists.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.WatchlistToken
import com.example.ui.components.TokenAvatar
import com.example.ui.components.formatPct
import com.example.ui.components.formatUsdPrice
import com.example.ui.theme.crimsonCoral
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint

/** Card content of a single watchlist entry: token header, price and threshold actions. */
@Composable
internal fun ColumnScope.WatchlistCardContent(
    token: WatchlistToken,
    displayPrice: Double,
    live: MemecoinMarketItem?,
    onRemove: (String) -> Unit,
    onBumpThreshold: (WatchlistToken, Double) -> Unit,
) {
    Column(Modifier.padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TokenAvatar(token.symbol, token.iconUrl, 40.dp)
            Spacer(Modifier.width(12.dp))
            // The weight gives this text column all the remaining width, which pushes the price
            // column to the card's right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = "${token.symbol} • ${token.chainId.uppercase()}",
                    style = MaterialTheme.typography.titleMedium,
                )
                // toInt truncates rather than rounds, so a threshold of 17.9 shows as +17%.
                Text(
                    text = "Alert Threshold: +${token.alertSpikePct.toInt()}%",
                    style = MaterialTheme.typography.labelSmall,
                    color = electricCyan,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = formatUsdPrice(displayPrice),
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontFamily = monoFontFamily,
                        fontWeight = FontWeight.Bold,
                    ),
                    color = neonMint,
                )
                // The one-hour change line appears only when live market data is present; with a
                // null live item the price stands alone.
                live?.let {
                    // A change of exactly zero counts as a gain and is drawn in mint.
                    Text(
                        text = "1h ${formatPct(it.priceChange1h)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (it.priceChange1h >= 0) neonMint else crimsonCoral,
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adds 10 to the current threshold, so 15.0 becomes 25.0. Nothing here sets an
                // upper bound, so repeated taps keep raising it.
                OutlinedButton(
                    onClick = { onBumpThreshold(token, token.alertSpikePct + 10) },
                    modifier = Modifier.height(40.dp),
                ) {
                    Text("Spike +10", style = MaterialTheme.typography.labelSmall)
                }
                // Sends a fixed 15.0 through the same callback as the bump, so the caller sees
                // only the new value, not which button was tapped.
                OutlinedButton(
                    onClick = { onBumpThreshold(token, 15.0) },
                    modifier = Modifier.height(40.dp),
                ) {
                    Text("Reset 15%", style = MaterialTheme.typography.labelSmall)
                }
            }

            // Removal is keyed by the token's address, not its symbol.
            IconButton(
                onClick = { onRemove(token.tokenAddress) },
                modifier = Modifier.minimumInteractiveComponentSize(),
            ) {
                Icon(Icons.Default.Delete, contentDescription = "Remove", tint = crimsonCoral)
            }
        }
    }
}
