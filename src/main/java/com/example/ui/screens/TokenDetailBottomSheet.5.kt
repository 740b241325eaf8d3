package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.LivePoolTrade
import com.example.data.model.MemecoinMarketItem
import com.example.ui.components.PriceQuoteUnit
import com.example.ui.theme.moonBorderBright
import com.example.ui.theme.slateSurfaceElevated
import com.example.ui.viewmodel.TokenActivityUiState

@Composable
private fun LiveActivityTapeCard(
    token: MemecoinMarketItem,
    tokenActivityState: TokenActivityUiState,
    trades: List<LivePoolTrade>,
    liveTicks: List<Double>,
    quoteUnit: PriceQuoteUnit,
    solPriceUsd: Double,
    onOpenGmgn: () -> Unit
) {
    // SOL quoting only makes sense once a usable SOL price is known
    val isSolMode = quoteUnit == PriceQuoteUnit.SOL && solPriceUsd > 1.0
    // The label falls back to USD whenever SOL mode is off, including when SOL is selected but the
    // price is still 1.0 or lower. For example, SOL with solPriceUsd 0.0 gives "USD".
    val activeCode = if (isSolMode) "SOL" else "USD"

    // Tests can find the card by this tag, so renaming it breaks those lookups.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("live_activity_tape_card"),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = slateSurfaceElevated),
        border = BorderStroke(1.dp, moonBorderBright.copy(alpha = 0.6f))
    ) {
        // The raw quoteUnit travels alongside the resolved label, so the two can disagree: SOL
        // versus "USD" while the price is unusable.
        LiveActivityTapeCardContent(
            tokenActivityState = tokenActivityState,
            trades = trades,
            item = token,
            quoteUnit = quoteUnit,
            solPriceUsd = solPriceUsd,
            liveTicks = liveTicks,
            onOpenGmgn = onOpenGmgn,
            activeUnitLabel = activeCode
        )
    }
}
