package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PrecisionManufacturing
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.example.ui.theme.Danger
import com.example.ui.theme.Success
import com.example.ui.theme.bnbYellow
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateSurfaceElevated
import com.example.ui.theme.solLime
import com.example.ui.theme.solTeal
import com.example.ui.theme.textSecondary

@Composable
fun TradeBotDeploymentCard(
    state: TradeBotState,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modes are matched as exact strings, so any mode other than "SNIPER" or "AI", including a
    // differently cased one, takes the teal accent.
    val accent = when (state.mode) {
        "SNIPER" -> solLime
        "AI"     -> bnbYellow
        else     -> solTeal
    }
    // Only SNIPER mode labels the drop as a dev dump; every other mode uses the whale wording. The
    // label is used only in the status strip text.
    val dropLabel = if (state.mode == "SNIPER") "Dev Dump" else "Whale Dump"
    val sl = state.stopLoss

    // The card is clipped to 12dp corners so the accent-tinted container and its border share the
    // same rounded outline.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)),
        colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = 0.05f)),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.25f))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── Header ────────────────────────────────────────────────────────
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(Icons.Rounded.PrecisionManufacturing, null, tint = accent, modifier = Modifier.size(16.dp))
                // A weight of 1f lets the title take the leftover width, which keeps the badge and
                // close icon pinned to the right edge.
                Text(
                    "Trade Bot Deployed — ${state.mode}",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The STOPPED badge appears only when the stop loss has fired. It sits between the
                // weighted title and the close icon, so the title shrinks to make room.
                if (state.status == TradeBotStatus.SL_HIT) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Danger.copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, Danger.copy(alpha = 0.28f))
                    ) {
                        Text(
                            "STOPPED",
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            color = Danger,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
                // Passing a null indication removes the ripple on the close icon. The interaction
                // source is remembered so it stays the same object across recompositions.
                Icon(Icons.Rounded.Close, null, tint = textSecondary,
                    modifier = Modifier
                        .size(18.dp)
                        .clickable(remember { MutableInteractionSource() }, null) { onClose() })
            }

            // ── 3-column stats ────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // All three ladder values and the entry are formatted with the same market-cap
                // formatter, so they can be compared directly.
                StatPill("Entry MC",   formatMarketCap(state.entryMarketCap),    solTeal)
                Divider(
                    modifier = Modifier.height(32.dp).width(1.dp),
                    color = Color.White.copy(alpha = 0.06f)
                )
                // toInt() truncates toward zero, so a stop loss of 12.7 shows as "12%", not "13%".
                StatPill("Stop Loss",  "${sl.slPercent.toInt()}% (${sl.slCompactLabel})", Danger)
                Divider(
                    modifier = Modifier.height(32.dp).width(1.dp),
                    color = Color.White.copy(alpha = 0.06f)
                )
                StatPill("Trade Size", "${sl.tradeAmountSol} SOL",               solLime)
            }

            // ── Mini ladder + bonding curve ───────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Mini ladder
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    LadderStepPill(
                        title = "TP1 ${state.sellAtTp1}%",
                        sub   = formatMarketCap(state.takeProfit1Mc),
                        hit   = state.tp1Hit,
                        accent = solTeal,
                        modifier = Modifier.fillMaxWidth()
                    )
                    LadderStepPill(
                        title = "TP2 remaining",
                        sub   = formatMarketCap(state.takeProfit2Mc),
                        hit   = state.tp2Hit,
                        accent = bnbYellow,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The dump step's percent comes from runnerSellPct, but its trigger level
                    // comes from dump1Mc.
                    LadderStepPill(
                        title = "Dump ${state.runnerSellPct}%",
                        sub   = formatMarketCap(state.dump1Mc),
                        hit   = state.dump1Hit,
                        accent = Danger,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Bonding curve
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(8.dp))
                        .background(slateBorder)
                ) {
                    // The curve is drawn from the recorded market-cap history, with the entry and
                    // both take-profit levels as reference values.
                    BotBondingCurveCanvas(
                        historyMc = state.mcHistory,
                        entryMc   = state.entryMarketCap,
                        tp1Mc     = state.takeProfit1Mc,
                        tp2Mc     = state.takeProfit2Mc,
                        accent    = accent,
                        modifier  = Modifier.fillMaxSize()
                    )
                }
            }

            // ── Live status strip ─────────────────────────────────────────────
            Text(
                text = miniBotStatus(state, dropLabel),
                color = when (state.status) {
                    // Any status other than SL_HIT or LIVE is shown in the success colour.
                    TradeBotStatus.SL_HIT -> Danger
                    TradeBotStatus.LIVE   -> accent
                    else                  -> Success
                },
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold
            )

            // ── Profit summary ────────────────────────────────────────────────
            SummaryRow("Total Profit", formatPercent(state.profitPercent),
                valueColor = if (state.mode == "SNIPER") solLime else solTeal,
                isBold = true)
        }
    }
}

/**
 * Small pill for one ladder step; tinted with [accent] and marked with a check once [hit].
 */
@Composable
private fun LadderStepPill(
    title: String,
    sub: String,
    hit: Boolean,
    accent: Color,
    modifier: Modifier = Modifier
) {
    // A hit step gets a 20% accent fill and a full-accent border; an unhit step stays neutral.
    // This lets the three steps read as progress at a glance.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = if (hit) accent.copy(alpha = 0.2f) else slateSurfaceElevated,
        border = BorderStroke(1.dp, if (hit) accent else slateBorder)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The check icon and spacer are added only once a step is hit. This shifts the
                // title right by 13dp (an 11dp icon plus a 2dp gap).
                if (hit) {
                    Icon(Icons.Rounded.Check, null, tint = accent, modifier = Modifier.size(11.dp))
                    Spacer(Modifier.width(2.dp))
                }
                Text(
                    title,
                    color = if (hit) accent else textSecondary,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1
                )
            }
            Text(
                sub,
                color = if (hit) accent else textSecondary,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
        }
    }
}

/**
 * Draws a mini actual-price-movement curve inside a [Canvas].
 */
@Composable
private fun BotBondingCurveCanvas(
    historyMc: List<Double>,
    entryMc: Double,
    tp1Mc: Double,
    tp2Mc: Double,
    accent: Color,
    modifier: Modifier = Modifier
) {
    // The measurer is created in composition and remembered across recompositions, because the
    // Canvas draw lambda cannot call composables itself.
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier = modifier) {
        // Arguments are positional and the text measurer sits between tp1Mc and tp2Mc. The three
        // market-cap values are all Double, so swapping any of them still compiles but draws the
        // wrong levels.
        drawBondingCurve(historyMc, entryMc, tp1Mc, textMeasurer, tp2Mc, accent, this)
    }
}
