package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PaperTrade
import com.example.ui.theme.CrimsonCoral
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.MoonBorderBright
import com.example.ui.theme.NeonMint
import com.example.ui.theme.ObsidianBg
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateSurface
import java.util.Locale
import kotlin.math.abs

// Card body of the radar paper trading simulator: live quote line, size picker, auto take-profit
// and stop-loss chips, buy button, and the open and closed simulated trade lists.
@Composable
private fun ColumnScope.RadarPaperTradingSimulatorSection(
    token: MemecoinMarketItem,
    selectedTicketUsd: MutableDoubleState,
    selectedSlPct: MutableDoubleState,
    selectedTpPct: MutableDoubleState,
    estSlipPct: Double,
    estFeeUsd: Double,
    onOpenPaperTrade: (Double, Double, Double) -> Unit,
    openTrades: List<PaperTrade>,
    closedTrades: List<PaperTrade>,
    onSellPaperTradePartial: (PaperTrade, Double, Double) -> Unit,
    onClosePaperTrade: (PaperTrade, Double) -> Unit
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "RADAR PAPER SIMULATOR (LIVE MARKET)",
                    color = NeonMint,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "0 real funds • Live 3s DEX quotes • Real fees & LP slippage",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            if (openTrades.isNotEmpty()) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = NeonMint.copy(alpha = 0.16f),
                    border = BorderStroke(1.dp, NeonMint.copy(alpha = 0.55f))
                ) {
                    Text(
                        text = "${openTrades.size} OPEN",
                        color = NeonMint,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Paper 4 sizes
        Text(
            text = "Paper Size",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf(5.0, 25.0, 100.0, 500.0).forEach { sz ->
                val isSelected = abs(selectedTicketUsd.doubleValue - sz) < 0.01
                OutlinedButton(
                    onClick = { selectedTicketUsd.doubleValue = sz },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .testTag("paper_trade_${sz.toInt()}"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (isSelected) NeonMint.copy(alpha = 0.16f) else Color.Transparent
                    ),
                    border = BorderStroke(
                        width = 1.dp,
                        color = if (isSelected) NeonMint else MoonBorderBright.copy(alpha = 0.55f)
                    ),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "$${sz.toInt()}",
                            color = if (isSelected) NeonMint else Color.White,
                            maxLines = 1,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                        )
                        Text(
                            text = "SIM",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Auto TP and SL thresholds
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Auto TP", color = NeonMint, style = MaterialTheme.typography.labelSmall)
                Spacer(modifier = Modifier.height(4.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                        listOf(10.0, 25.0, 50.0, 100.0).forEach { threshold ->
                            val isSel = selectedTpPct.doubleValue == threshold
                            Surface(
                                onClick = { selectedTpPct.doubleValue = threshold },
                                shape = RoundedCornerShape(8.dp),
                                color = if (isSel) NeonMint.copy(alpha = 0.2f) else ObsidianSurface,
                                border = BorderStroke(1.dp, if (isSel) NeonMint else SlateBorder)
                            ) {
                                Text(
                                    text = "+${threshold.toInt()}%",
                                    color = if (isSel) NeonMint else Color.White,
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                                )
                            }
                        }
                }
            }

            Column(modifier = Modifier.weight(1f)) {
                Text("Auto SL", color = CrimsonCoral, style = MaterialTheme.typography.labelSmall)
                Spacer(modifier = Modifier.height(4.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                        listOf(10.0, 20.0, 40.0, 50.0).forEach { threshold ->
                            val isSel = selectedSlPct.doubleValue == threshold
                            Surface(
                                onClick = { selectedSlPct.doubleValue = threshold },
                                shape = RoundedCornerShape(8.dp),
                                color = if (isSel) CrimsonCoral.copy(alpha = 0.2f) else ObsidianSurface,
                                border = BorderStroke(1.dp, if (isSel) CrimsonCoral else SlateBorder)
                            ) {
                                Text(
                                    text = "-${threshold.toInt()}%",
                                    color = if (isSel) CrimsonCoral else Color.White,
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                                )
                            }
                        }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Est. Slippage: ${String.format(Locale.US, "%.2f%%", estSlipPct)} • " +
                "Est. DEX Fee: $${String.format(Locale.US, "%.3f", estFeeUsd)} • " +
                "Live Mark: ${com.example.ui.components.formatUsdPrice(token.priceUsd)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )

        Spacer(modifier = Modifier.height(10.dp))

        Button(
            onClick = {
                onOpenPaperTrade(
                    selectedTicketUsd.doubleValue,
                    selectedTpPct.doubleValue,
                    selectedSlPct.doubleValue
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .testTag("paper_trade_buy_button"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = NeonMint,
                contentColor = ObsidianBg
            )
        ) {
            Text(
                text = "MARKET PAPER BUY $${selectedTicketUsd.doubleValue.toInt()} SIZE",
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 13.sp
                )
            )
        }

                    if (openTrades.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(14.dp))
                        HorizontalDivider(color = SlateBorder)
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "ACTIVE SIMULATED POSITION (${openTrades.size})",
                            color = ElectricCyan,
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        openTrades.forEach { tradeItem ->
                            val liveMarkPriceUsd = token.priceUsd?.takeIf { it > 0.0 } ?: tradeItem.effectiveMarkPriceUsd
                            val trade = if (liveMarkPriceUsd > 0.0 && liveMarkPriceUsd != tradeItem.currentPriceUsd) {
            val history = if (tradeItem.priceHistoryUsd.lastOrNull() == liveMarkPriceUsd) {
                tradeItem.priceHistoryUsd
            } else {
                (tradeItem.priceHistoryUsd.ifEmpty { listOf(tradeItem.entryPriceUsd) } + liveMarkPriceUsd).takeLast(90)
            }
                                tradeItem.copy(
                                    currentPriceUsd = liveMarkPriceUsd,
                                    peakPriceUsd = maxOf(tradeItem.peakPriceUsd, liveMarkPriceUsd, tradeItem.entryPriceUsd),
                priceHistoryUsd = history
                                )
                            } else {
                                tradeItem
                            }
                            
                            ActivePaperTradeLiveCard(
                                trade = trade,
                                onSellPartial = { sellFractionPct -> onSellPaperTradePartial(trade, sellFractionPct, liveMarkPriceUsd) },
                                onClose = { onClosePaperTrade(trade, liveMarkPriceUsd) }
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                        }
                    }

                    // Closed trades history
                    if (closedTrades.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        HorizontalDivider(color = SlateBorder)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "RECENT CLOSED SIM TRADES (${closedTrades.size})",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        closedTrades.forEach { closed ->
                            val exitPnlPositive = closed.netPnlUsd >= 0
                            val pnlColor = if (exitPnlPositive) NeonMint else CrimsonCoral
                            
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = SlateSurface,
                                border = BorderStroke(1.dp, pnlColor.copy(alpha = 0.35f)),
                                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
                            ) {
                                Row(
                                    modifier = Modifier.padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = "$${closed.symbol} • Realized PnL: ${if (exitPnlPositive) "+" else ""}$${String.format(Locale.US, "%.2f", closed.netPnlUsd)}",
                                            color = Color.White,
                                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                                        )
                                        Text(
                                            text = "Entry: ${com.example.ui.components.formatUsdPrice(closed.entryPriceUsd)} • Exit: ${com.example.ui.components.formatUsdPrice(closed.currentPriceUsd)} • Proceeds: $${String.format(Locale.US, "%.2f", closed.closeProceedsUsd)}",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                        Text(
                                            text = "Reason: ${closed.closeReason}",
                                            color = pnlColor,
                                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 9.sp)
                                        )
                                    }
                                    Icon(
                                        if (exitPnlPositive) Icons.Default.TrendingUp else Icons.Default.TrendingDown,
                                        null,
                                        tint = pnlColor,
                                        modifier = Modifier.size(18.dp)
                                    )
                                }
                            }
                        }
                    }
    }
}
