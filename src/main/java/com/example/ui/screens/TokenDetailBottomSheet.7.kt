package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PaperTrade
import com.example.ui.theme.borderStroke
import com.example.ui.theme.darkBase
import com.example.ui.theme.electricCyan
import com.example.ui.theme.errorRed
import com.example.ui.theme.neonMint
import com.example.ui.theme.neonPurple
import com.example.ui.theme.slateSurfaceElevated
import com.example.ui.theme.starkPurpleLight
import com.example.ui.theme.textSlateDim
import com.example.ui.theme.textSlateMuted
import com.example.ui.theme.warpAmber
 
 // ==========================================
 // VIRTUAL PAPER-TRADING SIMULATOR
 // ==========================================
 @Composable
 private fun RadarPaperTradingSimulatorSection(
     token: MemecoinMarketItem,
     tokenPaperTrades: List<PaperTrade>,
     onOpenPaperTrade: (ticketUsd: Double, slPct: Double, tpPct: Double) -> Unit,
     onSellPaperTradePartial: (trade: PaperTrade, pct: Double, currentPrice: Double) -> Unit,
     onClosePaperTrade: (trade: PaperTrade, currentPrice: Double) -> Unit
 ) {
     // These are keyed on token.id, so switching tokens resets the ticket to $25, the stop-loss to
     // 8% and the take-profit to 25%. Recompositions for the same token keep the user's picks. The
     // default of 25.0 is one of the chip amounts, so a chip starts highlighted.
     var selectedTicketUsd by remember(token.id) { mutableDoubleStateOf(25.0) }
     var selectedSlPct by remember(token.id) { mutableDoubleStateOf(8.0) }
     var selectedTpPct by remember(token.id) { mutableDoubleStateOf(25.0) }
 
     // Status is matched as an exact, case-sensitive string. A trade with any other status value
     // appears in neither section. Both lists are rebuilt only when a different tokenPaperTrades
     // instance arrives.
     val openTrades = remember(tokenPaperTrades) { tokenPaperTrades.filter { it.status == "OPEN" } }
     // Only the first four closed trades in list order are shown. Which four depends on how
     // tokenPaperTrades is ordered before it reaches this composable.
     val closedTrades = remember(tokenPaperTrades) { tokenPaperTrades.filter { it.status == "CLOSED" }.take(4) }
 
     // Slippage & fee estimate: slippage grows with ticket size relative to LP depth
     val lpSafe = token.liquidityUsd.coerceAtLeast(10000.0)
     // The estimate is (ticket / liquidity × 0.7 + 0.0018) × 100, clamped to 0.18..3.5 percent.
     // Liquidity is floored at 10,000 USD first, so thin or zero pools cannot blow up the ratio.
     // For example, $25 into 50,000 gives 25/50000 × 0.7 = 0.00035, plus 0.0018, which is 0.215%.
     // The largest chip against the floor, $100 into 10,000, gives 0.88%. With the chip amounts
     // below, the 3.5 cap is never reached, and the 0.18 floor equals the constant term.
     val estSlipPct = ((selectedTicketUsd / lpSafe * 0.7 + 0.0018) * 100.0).coerceIn(0.18, 3.5)
     // The fee is 0.3% of the ticket plus a flat 0.004 USD, so $25 gives 0.079 and $10 gives
     // 0.034.
     val estFeeUsd = selectedTicketUsd * 0.003 + 0.004
 
     Card(
         modifier = Modifier.fillMaxWidth().testTag("radar_paper_simulator_card"),
         shape = RoundedCornerShape(18.dp),
         colors = CardDefaults.cardColors(containerColor = slateSurfaceElevated),
         border = BorderStroke(1.dp, neonMint.copy(alpha = 0.45f))
     ) {
         // This single price feeds the P&L rows, the sell callbacks and the open-ticket label. The
         // button lambdas capture it when composed, so a sell or open uses the price currently on
         // screen, not a newer one.
         val safePrice = token.priceUsd

         Column(
             modifier = Modifier.padding(18.dp),
             verticalArrangement = Arrangement.spacedBy(16.dp)
         ) {
             // Section Header
             Row(
                 modifier = Modifier.fillMaxWidth(),
                 verticalAlignment = Alignment.CenterVertically
             ) {
                 Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null, tint = neonMint, modifier = Modifier.size(20.dp))
                 Spacer(modifier = Modifier.width(6.dp))
                 Column(modifier = Modifier.weight(1f)) {
                     Text(
                         text = "Paper Trading Simulator",
                         color = Color.White,
                         fontSize = 15.sp,
                         fontWeight = FontWeight.ExtraBold
                     )
                     Text(
                         text = "Auto-tracked manual paper entry",
                         color = textSlateMuted,
                         style = MaterialTheme.typography.labelSmall
                     )
                 }
                 Surface(
                     color = neonMint.copy(alpha = 0.1f),
                     shape = RoundedCornerShape(10.dp)
                 ) {
                     Text(
                         text = "🔒 Zero-Risk Simulator",
                         color = neonMint,
                         style = MaterialTheme.typography.labelSmall,
                         fontWeight = FontWeight.ExtraBold,
                         modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                     )
                 }
             }
 
             Text(
                 text = "Simulate a hypothetical buy entry on this token plus set local stop-loss / take-profit alert boundaries. If alerts trigger, the app streams native notifications in real time.",
                 color = textSlateDim,
                 fontSize = 11.sp,
                 lineHeight = 15.sp
             )

            // Entry ticket price selection bar (simulated funds in $USD)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "Trade Ticket ($)",
                    color = textSlateMuted,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Selection uses exact Double equality. This works because selectedTicketUsd
                    // is only ever assigned one of these literals or the 25.0 default. Any ticket
                    // value outside this list would leave no chip highlighted.
                    listOf(10.0, 25.0, 50.0, 100.0).forEach { amount ->
                        val isSelected = selectedTicketUsd == amount
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .background(
                                    if (isSelected) {
                                        androidx.compose.ui.graphics.Brush.linearGradient(
                                            colors = listOf(starkPurpleLight, neonPurple)
                                        )
                                    } else {
                                        androidx.compose.ui.graphics.SolidColor(darkBase)
                                    },
                                    RoundedCornerShape(12.dp)
                                )
                                .border(
                                    1.dp,
                                    if (isSelected) neonPurple else borderStroke,
                                    RoundedCornerShape(12.dp)
                                )
                                .clickable { selectedTicketUsd = amount }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "$${amount.toInt()}",
                                color = Color.White,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                }
            }

            // SL / TP Percentages Slider Bars
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Stop Loss % Slider
                Column(modifier = Modifier.weight(1f)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(text = "Stop Loss", color = errorRed, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        Text(text = "-${selectedSlPct.toInt()}%", color = errorRed, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)
                    }
                    // The range 2..30 with 13 steps gives 14 intervals of 2: 2, 4, … 30. The label
                    // truncates with toInt(), so it relies on the slider landing on those whole
                    // values.
                    Slider(
                        value = selectedSlPct.toFloat(),
                        onValueChange = { selectedSlPct = it.toDouble() },
                        valueRange = 2f..30f,
                        steps = 13,
                        modifier = Modifier.testTag("radar_paper_sl_slider"),
                        colors = SliderDefaults.colors(
                            thumbColor = errorRed,
                            activeTrackColor = errorRed,
                            inactiveTrackColor = darkBase
                        )
                    )
                }

                // Take Profit % Slider
                Column(modifier = Modifier.weight(1f)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(text = "Take Profit", color = neonMint, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        Text(text = "+${selectedTpPct.toInt()}%", color = neonMint, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)
                    }
                    // The range 5..150 with 29 steps gives 30 intervals of 5: 5, 10, … 150.
                    Slider(
                        value = selectedTpPct.toFloat(),
                        onValueChange = { selectedTpPct = it.toDouble() },
                        valueRange = 5f..150f,
                        steps = 29,
                        modifier = Modifier.testTag("radar_paper_tp_slider"),
                        colors = SliderDefaults.colors(
                            thumbColor = neonMint,
                            activeTrackColor = neonMint,
                            inactiveTrackColor = darkBase
                        )
                    )
                }
            }

            // Execution preview row (slippage & fee estimation)
            Surface(
                color = darkBase,
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Speed, contentDescription = null, tint = warpAmber, modifier = Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    // Slippage is shown to two decimals and the fee to three. The fee for a $10
                    // ticket (0.034) would otherwise round to 0.03. Formatting follows the default
                    // locale here as well.
                    Text(
                        text = "Estimated slippage: ${String.format("%.2f", estSlipPct)}% • Warp Route & Fees: $${String.format("%.3f", estFeeUsd)}",
                        color = warpAmber,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
             
             // Holding Open Trades (live P&L + partial sell buttons)
             if (openTrades.isNotEmpty()) {
                 Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                     Text(
                         text = "Active Open Positions (${openTrades.size})",
                         color = neonMint,
                         style = MaterialTheme.typography.labelSmall,
                         fontWeight = FontWeight.ExtraBold
                     )
                     
                     openTrades.forEach { trade ->
                         val currentPnlPct = ((safePrice - trade.entryPrice) / trade.entryPrice) * 100.0
                         // Gain and loss colours split at exactly zero, with zero shown as a gain.
                         val pnlColor = if (currentPnlPct >= 0.0) neonMint else errorRed
                         
                         Column(
                             modifier = Modifier
                                 .fillMaxWidth()
                                 .background(darkBase, RoundedCornerShape(14.dp))
                                 .border(1.dp, borderStroke, RoundedCornerShape(14.dp))
                                 .padding(12.dp),
                             verticalArrangement = Arrangement.spacedBy(10.dp)
                         ) {
                             Row(
                                 modifier = Modifier.fillMaxWidth(),
                                 horizontalArrangement = Arrangement.SpaceBetween,
                                 verticalAlignment = Alignment.CenterVertically
                             ) {
                                 Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                     // Six decimals keep sub-cent memecoin prices readable. For
                                     // example, 0.0000123 prints as 0.000012. String.format
                                     // without a Locale uses the device default, so the decimal
                                     // separator may be a comma.
                                     Text(
                                         text = "$${trade.amountUsd.toInt()} invested @ $${String.format("%.6f", trade.entryPrice)}",
                                         color = Color.White,
                                         style = MaterialTheme.typography.labelSmall,
                                         fontWeight = FontWeight.Bold
                                     )
                                     Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                         // toInt() truncates, so a stored stop-loss of 7.9 would
                                         // display as -7%.
                                         Text(text = "SL: -${trade.slPct.toInt()}%", color = errorRed, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                                         Text(text = "|", color = textSlateDim, fontSize = 8.sp)
                                         Text(text = "TP: +${trade.tpPct.toInt()}%", color = neonMint, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                                     }
                                 }
                                 
                                 Column(horizontalAlignment = Alignment.End) {
                                     Text(
                                         text = "P&L: ${(if (currentPnlPct >= 0) "+" else "")}${String.format("%.2f", currentPnlPct)}%",
                                         color = pnlColor,
                                         style = MaterialTheme.typography.labelMedium,
                                         fontWeight = FontWeight.ExtraBold,
                                         modifier = Modifier.testTag("radar_paper_open_trade_pnl")
                                     )
                                     Text(
                                         text = "Value: $${String.format("%.2f", trade.amountUsd * (1.0 + currentPnlPct / 100.0))}",
                                         color = Color.White,
                                         style = MaterialTheme.typography.labelSmall,
                                         fontWeight = FontWeight.Bold
                                     )
                                 }
                             }

                             // Partial sell + fully close buttons
                             Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                                 // The 50.0 is a percentage, not a fraction. The caller receives
                                 // it alongside the displayed price and decides how the position
                                 // is split.
                                 OutlinedButton(
                                     onClick = { onSellPaperTradePartial(trade, 50.0, safePrice) },
                                     modifier = Modifier.weight(1f).height(32.dp).testTag("radar_paper_sell50_${trade.id}"),
                                     shape = RoundedCornerShape(10.dp),
                                     border = BorderStroke(1.dp, electricCyan.copy(alpha = 0.6f)),
                                     colors = ButtonDefaults.outlinedButtonColors(contentColor = electricCyan),
                                     contentPadding = PaddingValues(0.dp)
                                 ) { Text("Sell 50%", fontSize = 9.sp, fontWeight = FontWeight.ExtraBold) }
                                 Button(
                                     onClick = { onClosePaperTrade(trade, safePrice) },
                                     modifier = Modifier.weight(1f).height(32.dp).testTag("radar_paper_sellall_${trade.id}"),
                                     colors = ButtonDefaults.buttonColors(containerColor = errorRed, contentColor = Color.White),
                                     shape = RoundedCornerShape(10.dp),
                                     contentPadding = PaddingValues(0.dp)
                                 ) { Text("Sell 100%", fontSize = 9.sp, fontWeight = FontWeight.ExtraBold) }
                             }
                         }
                     }
                 }
             }
             
             // Recently closed trade results with realized P&L
             if (closedTrades.isNotEmpty()) {
                 Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                     Text(
                         text = "Recently Resolved Closed Positions",
                         color = textSlateMuted,
                         style = MaterialTheme.typography.labelSmall,
                         fontWeight = FontWeight.Bold
                     )
                     closedTrades.forEach { trade ->
                         val isProfit = (trade.closePnlPct ?: 0.0) >= 0.0
                         Row(
                             modifier = Modifier
                                 .fillMaxWidth()
                                 .background(darkBase.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                                 .padding(horizontal = 10.dp, vertical = 6.dp),
                             horizontalArrangement = Arrangement.SpaceBetween,
                             verticalAlignment = Alignment.CenterVertically
                         ) {
                             Text(
                                 text = "${trade.status} @ $${String.format("%.6f", trade.closePrice ?: 0.0)}",
                                 color = textSlateMuted,
                                 style = MaterialTheme.typography.labelSmall
                             )
                             Text(
                                 text = "P&L: ${(if (isProfit) "+" else "")}${String.format("%.2f", trade.closePnlPct ?: 0.0)}%",
                                 color = if (isProfit) neonMint else errorRed,
                                 style = MaterialTheme.typography.labelSmall,
                                 fontWeight = FontWeight.ExtraBold
                             )
                         }
                     }
                 }
             }
             
             // Start the new paper trade ticket button
             Button(
                 onClick = { onOpenPaperTrade(selectedTicketUsd, selectedSlPct, selectedTpPct) },
                 modifier = Modifier.fillMaxWidth().height(44.dp).testTag("radar_paper_start_button"),
                 shape = RoundedCornerShape(12.dp),
                 colors = ButtonDefaults.buttonColors(
                     containerColor = starkPurpleLight.copy(alpha = 0.2f),
                     contentColor = neonPurple
                 ),
                 border = BorderStroke(1.dp, neonPurple.copy(alpha = 0.6f)),
                 contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)
             ) {
                 Icon(Icons.Filled.AddShoppingCart, contentDescription = null, modifier = Modifier.size(16.dp))
                 Spacer(modifier = Modifier.width(6.dp))
                 // The label carries a six-decimal price. maxLines keeps the button at its fixed
                 // 44 dp height instead of wrapping.
                 Text(
                     text = "Open Paper Ticket: $${selectedTicketUsd.toInt()} @ $${String.format("%.6f", safePrice)}",
                     fontWeight = FontWeight.ExtraBold,
                     style = MaterialTheme.typography.labelSmall,
                     maxLines = 1
                 )
             }
         }
     }
 }
