package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.example.data.model.MemecoinMarketItem
import com.example.ui.components.ChartStyle
import com.example.ui.components.DeltaPill
import com.example.ui.components.OrderFlowBar
import com.example.ui.components.PriceQuoteUnit
import com.example.ui.components.formatCompactQuotedAmount
import com.example.ui.theme.crimsonCoral
import com.example.ui.viewmodel.SentimentUiState

// Click handlers and card contents of the token detail sheet (chart style and
// quote unit pickers, delta pills, trade stats, the gmgn link, day-trader buy
// and the AI sentiment error card).
private fun selectStepChartStyle(selectedChartStyle: MutableState<ChartStyle>) {
    selectedChartStyle.value = ChartStyle.STEP
}

private fun selectCandlesChartStyle(selectedChartStyle: MutableState<ChartStyle>) {
    selectedChartStyle.value = ChartStyle.CANDLES
}

private fun onQuoteUnitSelected(selectedQuoteUnit: MutableState<PriceQuoteUnit>, unit: PriceQuoteUnit) {
    selectedQuoteUnit.value = unit
}

private fun onChartStyleSelected(selectedChartStyle: MutableState<ChartStyle>, style: ChartStyle) {
    selectedChartStyle.value = style
}

@Composable
private fun FlowRowScope.DeltaPills(token: MemecoinMarketItem) {
    DeltaPill("5m", token.priceChange5m)
    DeltaPill("1h", token.priceChange1h)
    DeltaPill("6h", token.priceChange6h)
    DeltaPill("24h", token.priceChange24h)
}

@Composable
private fun ColumnScope.TradeStats(
    token: MemecoinMarketItem,
    solPriceUsd: Double,
    selectedQuoteUnit: MutableState<PriceQuoteUnit>,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Reading selectedQuoteUnit.value here recomposes the stats when the unit changes;
            // solPriceUsd is passed for the conversion when SOL is chosen.
            StatCol("Liquidity", formatCompactQuotedAmount(token.liquidityUsd, selectedQuoteUnit.value, solPriceUsd))
            StatCol("5m Vol", formatCompactQuotedAmount(token.volume5m, selectedQuoteUnit.value, solPriceUsd))
            StatCol("1h Vol", formatCompactQuotedAmount(token.volume1h, selectedQuoteUnit.value, solPriceUsd))
            // The score is shown out of 100, e.g. "72/100".
            StatCol("Gem", "${token.gemPotentialScore}/100")
        }
        Spacer(Modifier.height(10.dp))
        OrderFlowBar(buys1h = token.buys1h, sells1h = token.sells1h)
    }
}

private fun ColumnScope.openOnGmgn(token: MemecoinMarketItem, uriHandler: UriHandler) {
    // Chain ids are lowercased before matching, so "Solana" becomes "sol" and "Ethereum" becomes
    // "eth"; any other chain, such as "BASE", passes through as "base".
    val gmgnChain = when (token.chainId.lowercase()) {
        "solana" -> "sol"
        "ethereum" -> "eth"
        else -> token.chainId.lowercase()
    }
    // Any exception from opening the link is swallowed, so the tap does nothing instead of
    // crashing.
    runCatching {
        uriHandler.openUri("https://gmgn.ai/$gmgnChain/token/${token.tokenAddress}")
    }
}

private fun buyWithDayTrader(
    onDayTraderBuyToken: (MemecoinMarketItem, Double) -> Unit,
    token: MemecoinMarketItem,
    usdAmt: Double,
) {
    onDayTraderBuyToken(token, usdAmt)
}

private fun ColumnScope.openLinkIfHttp(uriHandler: UriHandler, url: String) {
    // The prefix check accepts both "http" and "https" links; anything else is ignored without
    // feedback, and open failures are swallowed.
    if (url.startsWith("http")) runCatching { uriHandler.openUri(url) }
}

// Shown only while the sentiment state is an error.
@Composable
private fun ColumnScope.SentimentSection(
    sentimentState: SentimentUiState,
    onRunAiSentiment: () -> Unit,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        // The cast throws if the state is not Error, so callers must only show this section in
        // that state.
        val message = (sentimentState as SentimentUiState.Error).message
        Text(message, color = crimsonCoral, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onRunAiSentiment) { Text("Retry") }
    }
}
