package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.formatUsdPrice
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import java.util.Locale

// Header row of the day trader card's active position: invested size, entry/now/peak prices and PnL.
@Composable
internal fun DayTraderPositionHeader(
    pos: com.example.data.model.DayTradePosition,
    pnlColor: Color,
    peakGainPct: Double
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight lets this column take the width left over, so the PnL text on the right keeps its
        // full width.
        Column(modifier = Modifier.weight(1f)) {
            // The invested SOL amount is shown to four decimals, e.g. 0.5 gives "0.5000".
            Text(
                "ACTIVE POSITION (${"%.4f".format(Locale.US, pos.investedSol)} SOL)",
                color = electricCyan,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
            // A peak of 12.34 renders as "+12.3%".
            Text(
                "Entry ${formatUsdPrice(pos.entryPriceUsd)} → Now ${formatUsdPrice(pos.currentPriceUsd)} • Peak ${"%+.1f%%".format(Locale.US, peakGainPct)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily)
            )
        }
        // Locale.US keeps a dot as the decimal separator on every device. "%+" always prints the
        // sign and the dollar sign comes after the number, so -3.456 shows as "-3.46$". "%%"
        // prints a literal percent sign.
        Text(
            "${"%+.2f$".format(Locale.US, pos.pnlUsd)} (${"%+.1f%%".format(Locale.US, pos.pnlPercent)})",
            color = pnlColor,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.ExtraBold, fontFamily = monoFontFamily)
        )
    }
}
