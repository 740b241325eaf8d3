/*
 * Draws a compact token chip: an avatar, a bold symbol-and-score line in the caller's accent
 * colour, and a chain label followed by the five-minute price change.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.MemecoinMarketItem
import com.example.ui.components.TokenAvatar
import com.example.ui.components.formatPct
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.TextSecondary

@Composable
internal fun TokenRowContent(
    token: MemecoinMarketItem,
    aScore: Int,
    chipAccent: Color,
    isBnb: Boolean,
    isBase: Boolean
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TokenAvatar(symbol = token.symbol, iconUrl = token.iconUrl, size = 24.dp)
        // Leaves a fixed 6 dp gap between the 24 dp avatar and the text column.
        Spacer(modifier = Modifier.width(6.dp))
        Column {
            // The score is shown as an integer before the A+ label; for example, symbol PEPE with
            // score 87 reads "PEPE • 87 A+".
            Text(
                "${token.symbol} • ${aScore} A+",
                color = chipAccent,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
            // BNB is checked first, so when both flags are true the label reads "BNB • PAY SOL".
            // Either flag switches the tint to cyan instead of secondary text.
            Text(
                when {
                    isBnb -> "BNB • PAY SOL"
                    isBase -> "BASE • PAY SOL"
                    else -> "SOL"
                } + " " + formatPct(token.priceChange5m),
                color = if (isBnb || isBase) ElectricCyan else TextSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
