package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import com.example.ui.theme.monoFontFamily
import java.util.Locale

@Composable
private fun liveOrSimBadge(isLive: Boolean, accent: Color) {
    Text(
        if (isLive) "LIVE" else "SIM",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = accent,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
    )
}

private fun selectUsdAmount(usd: Double, selectedUsd: MutableDoubleState) = selectedUsd.setDoubleValue(usd)

@Composable
private fun usdAmountLabel(usd: Double, isSelected: Boolean, accent: Color) {
    Box(modifier = Modifier.padding(vertical = 7.dp), contentAlignment = Alignment.Center) {
        Text(
            "$${usd.toInt()}",
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = monoFontFamily,
            ),
            color = if (isSelected) accent else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

private fun buyClick(onBuy: (usd: Double) -> Unit, selectedUsd: MutableDoubleState) {
    // The state is read when clicked, so the latest selection is sent.
    onBuy(selectedUsd.doubleValue)
}

@Composable
private fun RowScope.buyButtonText(
    selectedUsd: MutableDoubleState,
    displayedSolAmount: Double,
    token: MemecoinMarketItem,
) {
    // Reading the state during composition makes this text recompose whenever the selected amount
    // changes.
    val currentUsd = selectedUsd.doubleValue
    Text(
        text = if (displayedSolAmount > 0) {
            // Locale.US keeps "." as the decimal separator whatever the device locale. %.0f
            // rounds, unlike the amount label's truncation: 2.5 shows "$3" here but "$2" there.
            // The SOL part appears only when the amount is above zero.
            String.format(Locale.US, "BUY %s ($%.0f • %.3fS)", token.symbol.take(8), currentUsd, displayedSolAmount)
        } else String.format(Locale.US, "BUY %s ($%.0f)", token.symbol.take(8), currentUsd),
        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

private fun sellAllClick(onSell: (positionId: String) -> Unit, primaryPos: DayTradePosition) {
    onSell(primaryPos.id)
}
