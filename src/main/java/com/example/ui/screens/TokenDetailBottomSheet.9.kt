package com.example.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PaperTrade
import com.example.ui.theme.crimsonCoral
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import kotlin.math.abs

// Badge showing how many paper trades are currently open.
@Composable
internal fun PaperTradesLiveBadge(openTrades: List<PaperTrade>) {
    // An empty list shows "0 LIVE".
    Text(
        text = "${openTrades.size} LIVE",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = neonMint,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
    )
}

internal fun selectTicketAmount(selectedTicketUsd: MutableDoubleState, amt: Double) {
    selectedTicketUsd.doubleValue = amt
}

// Label of a ticket size button; highlighted when it is the selected amount.
@Composable
internal fun RowScope.TicketAmountLabel(amt: Double, isSelected: Boolean) {
    // toInt() truncates toward zero, so 12.7 shows as "$12".
    Text(
        text = "\$${amt.toInt()}",
        color = if (isSelected) neonMint else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelLarge.copy(
            fontWeight = FontWeight.Bold,
            fontFamily = monoFontFamily
        )
    )
}

// Take-profit percentage chips.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.TakeProfitChips(selectedTpPct: MutableDoubleState) {
    // Doubles are compared within 0.01 rather than with ==, so a stored 25.0000001 still
    // highlights the 25% chip; a value matching no chip highlights none.
    listOf(15.0, 25.0, 50.0, 100.0).forEach { tp ->
        FilterChip(
            selected = abs(selectedTpPct.doubleValue - tp) < 0.01,
            onClick = { selectedTpPct.doubleValue = tp },
            label = { Text("+${tp.toInt()}%", style = MaterialTheme.typography.labelSmall) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = neonMint.copy(alpha = 0.2f),
                selectedLabelColor = neonMint
            )
        )
    }
}

// Stop-loss percentage chips.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.StopLossChips(selectedSlPct: MutableDoubleState) {
    // Uses the same 0.01 tolerance as the take-profit chips.
    listOf(5.0, 8.0, 15.0).forEach { sl ->
        FilterChip(
            selected = abs(selectedSlPct.doubleValue - sl) < 0.01,
            onClick = { selectedSlPct.doubleValue = sl },
            label = { Text("-${sl.toInt()}%", style = MaterialTheme.typography.labelSmall) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = crimsonCoral.copy(alpha = 0.2f),
                selectedLabelColor = crimsonCoral
            )
        )
    }
}

internal fun openSelectedPaperTrade(
    onOpenPaperTrade: (ticketUsd: Double, slPct: Double, tpPct: Double) -> Unit,
    selectedTicketUsd: MutableDoubleState,
    selectedSlPct: MutableDoubleState,
    selectedTpPct: MutableDoubleState
) {
    // Arguments go in the callback's order (ticket, stop-loss, take-profit), which differs from
    // the take-profit-first order elsewhere in this file.
    onOpenPaperTrade(selectedTicketUsd.doubleValue, selectedSlPct.doubleValue, selectedTpPct.doubleValue)
}

@Composable
internal fun RowScope.SimulateBuyLabel(
    token: MemecoinMarketItem,
    selectedTicketUsd: MutableDoubleState,
    selectedTpPct: MutableDoubleState,
    selectedSlPct: MutableDoubleState
) {
    // Percentages and ticket are truncated to whole numbers, e.g. 7.9 shows as "SL -7%".
    Text(
        text = "Simulate BUY \$${selectedTicketUsd.doubleValue.toInt()} ${token.symbol} (TP +" +
            "${selectedTpPct.doubleValue.toInt()}% / SL -${selectedSlPct.doubleValue.toInt()}%)",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
    )
}

/**
 * The returned action captures markPx when it is built, so every partial sell it triggers uses
 * that price, not a newer mark; the fraction passes through unchanged.
 */
internal fun sellPaperTradePartialAction(
    onSellPaperTradePartial: (PaperTrade, fraction: Double, markPrice: Double) -> Unit,
    liveTrade: PaperTrade,
    markPx: Double
): (Double) -> Unit = { frac -> onSellPaperTradePartial(liveTrade, frac, markPx) }

/**
 * Closes at the markPx captured when this action is built, not at a price read on click.
 */
internal fun closePaperTradeAction(
    onClosePaperTrade: (PaperTrade, exitPrice: Double) -> Unit,
    liveTrade: PaperTrade,
    markPx: Double
): () -> Unit = { onClosePaperTrade(liveTrade, markPx) }
