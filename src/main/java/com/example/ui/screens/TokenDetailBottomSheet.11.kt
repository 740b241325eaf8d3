package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.PaperTrade
import com.example.ui.components.formatPct
import com.example.ui.components.formatUsdPrice
import com.example.ui.theme.CrimsonCoral
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.MonoFontFamily
import com.example.ui.theme.NeonMint
import com.example.ui.theme.ObsidianBg
import com.example.ui.theme.SolarAmber
import java.util.Locale

// Card for the active paper trade: position summary, live chart, stats row,
// realized line and the sell and close buttons.
@Composable
private fun ActivePaperTradeLiveCard(
    trade: PaperTrade,
    holdMs: Long,
    onSellPartial: (Int) -> Unit,
    onCloseAll: () -> Unit
) {
    // The multiplier is clamped to 0..1 so the label stays within 0–100%. toInt truncates, so
    // 0.755 shows as 75%.
    val remPct = (trade.remainingSizeMultiplier.coerceIn(0.0, 1.0) * 100.0).toInt()
    val holdText = formatHoldMs(holdMs)
    
    val mark = trade.effectiveMarkPriceUsd
    val entry = trade.entryPriceUsd
    val remainingValueUsd = trade.remainingValueUsd
    val realizedUsd = trade.realizedUsd
    // Net P&L is open value plus realized proceeds minus the net amount put in (amountUsd less
    // stakeDeductedUsd). For example, amount 100, stake 2, open value 60 and realized 45 give 60 +
    // 45 − 98 = 7.
    val netPnlUsd = remainingValueUsd + realizedUsd - (trade.amountUsd - trade.stakeDeductedUsd)
    // The percentage is taken over the full amountUsd, not the net amount, so the example gives
    // 7%. A zero or negative amount shows 0% instead of dividing by it.
    val netPnlPct = if (trade.amountUsd > 0.0) (netPnlUsd / trade.amountUsd) * 100.0 else 0.0
    
    // Zero counts as a gain, so a flat trade shows "+" and the mint accent. The header, net line
    // and close button all share this color.
    val isGain = netPnlPct >= 0.0
    val accent = if (isGain) NeonMint else CrimsonCoral

    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "${trade.symbol} • $${"%.2f".format(Locale.US, trade.amountUsd)} (${remPct}% open)",
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = "Hold $holdText • TP +${trade.takeProfitPct.toInt()}% • SL -${trade.stopLossPct.toInt()}%",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = "${if (isGain) "+" else "-"}$${"%.2f".format(Locale.US, kotlin.math.abs(netPnlUsd))}",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                        fontFamily = MonoFontFamily
                    ),
                    color = accent
                )
                Text(
                    text = "${formatPct(netPnlPct)} net",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = MonoFontFamily
                    ),
                    color = accent
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        PaperPositionLiveChart(
            trade = trade,
            accent = accent,
            modifier = Modifier
                .fillMaxWidth()
                .height(116.dp)
        )

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            com.example.ui.screens.StatCol("Entry", formatUsdPrice(entry))
            com.example.ui.screens.StatCol("Mark", formatUsdPrice(mark))
            com.example.ui.screens.StatCol(
                "Peak",
                formatUsdPrice(maxOf(trade.peakPriceUsd, mark))
            )
            com.example.ui.screens.StatCol("Fees/Slip", "$${"%.2f".format(Locale.US, trade.feesPaidUsd)}")
        }

        // This line appears only when realized proceeds are above zero. A zero or negative
        // realized amount hides it.
        if (realizedUsd > 0.0) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Realized so far: $${"%.2f".format(Locale.US, realizedUsd)} • Open Value: $${"%.2f".format(Locale.US, remainingValueUsd)}",
                style = MaterialTheme.typography.labelSmall,
                color = ElectricCyan
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = { onSellPartial(25) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .testTag("paper_sell_25_button"),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, SolarAmber.copy(alpha = 0.65f)),
                contentPadding = PaddingValues(horizontal = 6.dp)
            ) {
                Text(
                    "Sell 25%",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = SolarAmber,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }
            OutlinedButton(
                onClick = { onSellPartial(50) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .testTag("paper_sell_50_button"),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, ElectricCyan.copy(alpha = 0.7f)),
                contentPadding = PaddingValues(horizontal = 6.dp)
            ) {
                Text(
                    "Sell 50%",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = ElectricCyan,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Button(
                onClick = onCloseAll,
                modifier = Modifier
                    .weight(1.25f)
                    .height(48.dp)
                    .testTag("paper_close_100_button"),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isGain) NeonMint else CrimsonCoral,
                    contentColor = ObsidianBg
                ),
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text(
                    "Close 100%",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                    color = ObsidianBg,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
