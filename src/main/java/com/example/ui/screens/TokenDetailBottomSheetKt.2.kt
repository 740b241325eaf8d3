package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.BookmarkAdded
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.TokenNarrativeBrief
import com.example.ui.components.ChartStyle
import com.example.ui.components.LiveTokenPriceChart
import com.example.ui.components.PriceQuoteUnit
import com.example.ui.components.ScoreBadge
import com.example.ui.components.TokenAvatar
import com.example.ui.components.formatCompactQuotedAmount
import com.example.ui.components.formatQuotedPrice
import com.example.ui.components.formatRelativeAge
import com.example.ui.theme.CrimsonCoral
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.MonoFontFamily
import com.example.ui.theme.NeonMint
import com.example.ui.theme.ObsidianBg
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.SlateSurfaceElevated
import com.example.ui.theme.SolarAmber
import com.example.ui.viewmodel.SentimentUiState
import com.example.ui.viewmodel.TokenActivityUiState

// Scrollable body of the token detail sheet: header, price, chart, actions and links.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TokenDetailSheetContent(
    token: MemecoinMarketItem,
    liveTicks: List<PriceTickPoint>,
    candles: List<OhlcvCandleData>,
    isRealOhlcv: Boolean,
    solPriceUsd: Double,
    selectedQuoteUnitState: MutableState<PriceQuoteUnit>,
    onRequestSolRateRefresh: () -> Unit,
    chartStyleState: MutableState<ChartStyle>,
    onTimeframeChanged: (String, Int) -> Unit,
    activityState: TokenActivityUiState,
    liveTrades: List<TokenTradeItem>,
    uriHandler: UriHandler,
    dayTraderExecutionMode: BotExecutionMode,
    dayTraderSolBalance: Double?,
    dayTraderWalletAddress: String,
    dayTraderDefaultBuyUsd: Double,
    tokenDayTradePositions: List<DayTradePosition>,
    onDayTraderBuyToken: (MemecoinMarketItem, Double) -> Unit,
    onDayTraderSellAllPosition: (DayTradePosition) -> Unit,
    narrativeBrief: TokenNarrativeBrief,
    sentimentState: SentimentUiState,
    onRunAiSentiment: () -> Unit,
    alertThresholdState: MutableFloatState,
    paperTradesForToken: List<PaperTradeItem>,
    onOpenPaperTrade: (TokenAnalyticItem?, usdAmt: Double, takeProfitPct: Double) -> PaperTxResult?,
    onSellPaperTradePartial: (String, pct: Double, currentPriceUsd: Double) -> PaperTxResult?,
    onClosePaperTrade: (String, exitPrice: Double) -> PaperTxResult?,
    onBlacklistToken: (String) -> Unit,
    onDismiss: () -> Unit,
    isInWatchlistState: Boolean,
    onAddWatchlist: (Double) -> Unit,
) {
    // verticalScroll comes before padding, so the side and bottom padding scroll with the content.
    // The 28dp bottom pad keeps the blacklist button and links off the sheet's lower edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 28.dp)
    ) {
        // Title & Price row
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            TokenAvatar(token.symbol, token.iconUrl, 48.dp)
            
            Spacer(modifier = Modifier.width(12.dp))
            
            // weight(1f) gives the name column only the width left after the avatar and the price
            // column. Together with maxLines = 1 and the ellipsis, this makes a long name truncate
            // instead of pushing the price off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "${token.name} (${token.symbol})", style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // chainId is uppercased for display only. The age comes from pairCreatedAtMs
                // through formatRelativeAge.
                Text(
                    text = "${token.chainId.uppercase()} • ${token.dexId} • Age ${formatRelativeAge(token.pairCreatedAtMs)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = ElectricCyan
                )
            }
            
            Column(horizontalAlignment = Alignment.End) {
                // The price turns amber only when SOL is the chosen unit and the SOL rate is above
                // 1.0. With a zero or unset rate, or with USD selected, it stays mint.
                val currentPriceSol = selectedQuoteUnitState.value == PriceQuoteUnit.SOL
                Text(
                    text = formatQuotedPrice(token.priceUsd, selectedQuoteUnitState.value, solPriceUsd),
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold, fontFamily = MonoFontFamily),
                    color = if (currentPriceSol && solPriceUsd > 1.0) SolarAmber else NeonMint
                )
                // The MC figure is computed from fdvUsd, in the same unit and at the same SOL rate
                // as the price above it.
                Text(
                    text = "MC ${formatCompactQuotedAmount(token.fdvUsd, selectedQuoteUnitState.value, solPriceUsd)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Chart style toggle: step line vs candles
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
        ) {
            // Both chips read and write the same chartStyleState that the chart receives. Exactly
            // one chip is selected at a time, and a style change made inside the chart also moves
            // the chip selection.
            FilterChip(
                selected = chartStyleState.value == ChartStyle.STEP,
                onClick = { chartStyleState.value = ChartStyle.STEP },
                label = { Text("Step Line") },
                leadingIcon = { Icon(imageVector = Icons.Rounded.Timeline, contentDescription = null, modifier = Modifier.size(14.dp)) },
                border = FilterChipDefaults.filterChipBorder(
                    borderColor = SlateBorder,
                    selectedBorderColor = NeonMint,
                    enabled = true,
                    selected = chartStyleState.value == ChartStyle.STEP
                ),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = SlateSurfaceElevated,
                    labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    selectedContainerColor = NeonMint.copy(alpha = 0.2f),
                    selectedLabelColor = NeonMint,
                    selectedLeadingIconColor = NeonMint
                )
            )
            // The test tag on this chip is what UI tests use to switch to candles. Renaming it
            // breaks those lookups.
            FilterChip(
                selected = chartStyleState.value == ChartStyle.CANDLES,
                onClick = { chartStyleState.value = ChartStyle.CANDLES },
                label = { Text("Real OHLC Candles") },
                leadingIcon = { Icon(imageVector = Icons.Rounded.BarChart, contentDescription = null, modifier = Modifier.size(14.dp)) },
                border = FilterChipDefaults.filterChipBorder(
                    borderColor = SlateBorder,
                    selectedBorderColor = ElectricCyan,
                    enabled = true,
                    selected = chartStyleState.value == ChartStyle.CANDLES
                ),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = SlateSurfaceElevated,
                    labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    selectedContainerColor = ElectricCyan.copy(alpha = 0.2f),
                    selectedLabelColor = ElectricCyan,
                    selectedLeadingIconColor = ElectricCyan
                ),
                modifier = Modifier.testTag("toggle_live_dex_candles")
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // The chart gets the style and unit as plain values and reports changes back through
        // callbacks into the shared states. A unit switch here recomposes the header price, MC,
        // stats card and activity tape with the new unit.
        LiveTokenPriceChart(
            token = token,
            liveTicks = liveTicks,
            candles = candles,
            isRealOhlcv = isRealOhlcv,
            chartStyle = chartStyleState.value,
            solPriceUsd = solPriceUsd,
            selectedQuoteUnit = selectedQuoteUnitState.value,
            onUnitChange = { selectedQuoteUnitState.value = it },
            onRequestSolRateRefresh = onRequestSolRateRefresh,
            onChartStyleChange = { chartStyleState.value = it },
            onTimeframeChanged = onTimeframeChanged,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Share card row
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The context is read here so the share buttons can launch from it. It is not passed
            // into the sheet as a parameter.
            val context = LocalContext.current
            ShareButtons(
                token = token,
                context = context
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Liquidity, volume and 24h change stats
        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = SlateSurfaceElevated),
            border = BorderStroke(1.dp, SlateBorder)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The unit is read once so liquidity and volume in this card are always formatted
                // in the same unit.
                val selectedUnit = selectedQuoteUnitState.value
                val liqText = formatCompactQuotedAmount(token.liquidityUsd, selectedUnit, solPriceUsd)
                // volume is converted to Double before formatting, in the same way as the numeric
                // liquidityUsd.
                val vol24Text = formatCompactQuotedAmount(token.volume.toDouble(), selectedUnit, solPriceUsd)

                TokenStatItem(title = "Liquidity Pool", value = liqText, icon = Icons.Rounded.WaterDrop)
                TokenStatItem(title = "24H Volume", value = vol24Text, icon = Icons.Rounded.LocalFireDepartment)
                // "%+.2f" always prints a sign and two decimals: 3.456 gives "+3.46%" and -0.5
                // gives "-0.50%". String.format uses the default locale, so some locales show a
                // comma as the decimal separator.
                TokenStatItem(title = "24H Change", value = "${"%+.2f".format(token.priceChange24h.toDouble())}%", icon = Icons.Rounded.Speed)
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Live realtime trades
        LiveActivityTapeCard(
            token = token,
            activityState = activityState,
            liveTrades = liveTrades,
            ticks = liveTicks,
            selectedUnit = selectedQuoteUnitState.value,
            solPriceUsd = solPriceUsd,
            onOpenDexActivity = {
                uriHandler.openUri(token.pairUrl)
            }
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Day trader quick-trade card (always visible), showing only open positions
        DayTraderSolAccountQuickTradeCard(
            token = token,
            mode = dayTraderExecutionMode,
            walletBalanceSol = dayTraderSolBalance,
            walletAddress = dayTraderWalletAddress,
            defaultBuyUsd = dayTraderDefaultBuyUsd,
            solPriceUsd = solPriceUsd,
            openPositions = tokenDayTradePositions.filter { !it.isClosed },
            onBuy = { usd -> onDayTraderBuyToken(token, usd) },
            onSellAll = onDayTraderSellAllPosition,
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Token narrative / context (about-style summary)
        TokenAboutAndNarrativeCard(
            narrativeBrief = narrativeBrief,
            onOpenUrl = { url -> uriHandler.openUri(url) }
        )
        Spacer(modifier = Modifier.height(16.dp))

        // SpaceBetween puts the section title at the left and the SPIKE badge at the right edge.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("AI Social Sentiment & Gem Engine", style = MaterialTheme.typography.titleMedium)
            
            ScoreBadge(label = "SPIKE", score = token.spikeIntensityScore, color = SolarAmber)
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Binding the state to s lets the Error and Success branches smart-cast to read message
        // and analysis. Idle and Error both call onRunAiSentiment. Loading shows no button, so a
        // scan cannot be started again while one is in progress.
        when (val s = sentimentState) {
            is SentimentUiState.Idle -> {
                Button(
                    onClick = onRunAiSentiment,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("run_ai_sentiment_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan, contentColor = ObsidianBg)
                ) {
                    Icon(imageVector = Icons.Rounded.Psychology, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Run AI Sentiment Scorecard", fontWeight = FontWeight.Bold)
                }
            }

            is SentimentUiState.Loading -> {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = SlateSurfaceElevated),
                    border = BorderStroke(1.dp, ElectricCyan.copy(alpha = 0.6f))
                ) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadarRingLoader(color = ElectricCyan, sizeDp = 20)
                        Spacer(modifier = Modifier.width(10.dp))
                        Text("Scanning Social Announcements & Heatmaps...", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            is SentimentUiState.Error -> {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = CrimsonCoral.copy(alpha = 0.14f)),
                    border = BorderStroke(1.dp, CrimsonCoral.copy(alpha = 0.55f))
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = "Sentiment scan failed",
                            color = CrimsonCoral,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold
                        )
                        // A blank or whitespace-only error message is replaced with the generic
                        // hint. Any non-blank message is shown unchanged.
                        Text(
                            text = s.message.ifBlank { "Please check your Gemini API key or connection." },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Button(
                            onClick = onRunAiSentiment,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan, contentColor = ObsidianBg)
                        ) {
                            Icon(imageVector = Icons.Rounded.Refresh, contentDescription = null)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Retry AI Analysis", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            is SentimentUiState.Success -> {
                val analysis = s.analysis
                // Score bands: 72 and above is mint, 45 to 71 is amber, and below 45 is coral. For
                // example, 72 gives mint, 71 gives amber and 44 gives coral. The same color tints
                // the card border and the score pill.
                val sentimentColor = when {
                    analysis.sentimentScore >= 72 -> NeonMint
                    analysis.sentimentScore >= 45 -> SolarAmber
                    else -> CrimsonCoral
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = SlateSurfaceElevated),
                    border = BorderStroke(1.dp, sentimentColor.copy(alpha = 0.65f))
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                            Text("Narrative: ${analysis.narrative}", style = MaterialTheme.typography.titleSmall, color = ElectricCyan)
                            
                            // background is applied before padding, so the tint fills the padded
                            // area around the score text. Swapping the two would leave the padding
                            // untinted.
                            Box(modifier = Modifier.background(sentimentColor.copy(alpha = 0.15f), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp)) {
                                Text("${analysis.sentimentScore}/100 ${analysis.sentimentLabel}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = sentimentColor)
                            }
                        }

                        Text("\"${analysis.description}\"", style = MaterialTheme.typography.bodySmall, fontStyle = FontStyle.Italic)
                        
                        Spacer(modifier = Modifier.height(10.dp))
                        Text("Gem Analysis Catalysts:", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // An empty catalysts list still shows the heading, with no bullets
                            // under it.
                            analysis.catalysts.forEach { point ->
                                Row {
                                    Text("•", color = NeonMint, fontWeight = FontWeight.Bold)
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(point, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Noted Risks:", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = CrimsonCoral)
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // As with catalysts, an empty risks list leaves the "Noted Risks:"
                            // heading with nothing below it.
                            analysis.risks.forEach { point ->
                                Row {
                                    Text("•", color = CrimsonCoral, fontWeight = FontWeight.Bold)
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(point, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        HorizontalDivider(color = SlateBorder)

        Spacer(modifier = Modifier.height(14.dp))

        // Auto Alert & Monitoring Customization
        Text("Custom Spike Alert Threshold: +${alertThresholdState.floatValue.toInt()}%", style = MaterialTheme.typography.titleMedium)
        
        // The slider is continuous over 5 to 100 with no steps, so the stored threshold is usually
        // fractional. Writing straight into alertThresholdState recomposes the label above on
        // every drag.
        Slider(
            value = alertThresholdState.floatValue,
            onValueChange = { alertThresholdState.floatValue = it },
            valueRange = 5f..100f,
            colors = SliderDefaults.colors(thumbColor = NeonMint, activeTrackColor = NeonMint)
        )

        // Only the watchlist button is weighted, so the Chart button keeps its natural width and
        // the save button fills the rest.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The threshold is read at click time and passed as a Double. The button stays
            // clickable when already watchlisted and calls onAddWatchlist again with the current
            // slider value; only its colors, icon and label change.
            Button(
                onClick = { onAddWatchlist(alertThresholdState.floatValue.toDouble()) },
                modifier = Modifier.weight(1f).height(48.dp).testTag("watchlist_save_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isInWatchlistState) SlateSurfaceElevated else NeonMint,
                    contentColor = if (isInWatchlistState) NeonMint else ObsidianBg
                )
            ) {
                Icon(
                    imageVector = if (isInWatchlistState) Icons.Rounded.BookmarkAdded else Icons.Rounded.BookmarkBorder,
                    contentDescription = null
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(if (isInWatchlistState) "Watchlisted" else "Save Watchlist", fontWeight = FontWeight.Bold)
            }

            // Opens the pair page through the same pairUrl as the activity tape.
            OutlinedButton(
                onClick = { uriHandler.openUri(token.pairUrl) },
                modifier = Modifier.height(48.dp).testTag("open_dexscreener_button"),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, ElectricCyan.copy(alpha = 0.65f))
            ) {
                Icon(imageVector = Icons.Rounded.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("Chart", style = MaterialTheme.typography.labelMedium)
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Paper Trading Radar Section
        RadarPaperTradingSimulatorSection(
            token = token,
            trades = paperTradesForToken,
            onOpenPaperTrade = onOpenPaperTrade,
            onSellPaperTradePartial = onSellPaperTradePartial,
            onClosePaperTrade = onClosePaperTrade
        )

        // In the button below, onBlacklistToken gets token.pairAddress and runs before onDismiss,
        // so the callback receives the pair while the sheet is still shown.
        Spacer(modifier = Modifier.height(14.dp))

        // Blacklist this token and close the sheet
        OutlinedButton(
            onClick = {
                onBlacklistToken(token.pairAddress)
                onDismiss()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .testTag("blacklist_token_bottom_sheet_button"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = CrimsonCoral.copy(alpha = 0.12f), contentColor = CrimsonCoral),
            border = BorderStroke(1.2.dp, CrimsonCoral.copy(alpha = 0.8f))
        ) {
            Icon(imageVector = Icons.Rounded.Block, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("Blacklist this Pair", style = MaterialTheme.typography.labelMedium)
        }

        // The whole links block, header included, is left out when there are no social links.
        if (token.socialLinks.isNotEmpty()) {
            Spacer(modifier = Modifier.height(14.dp))
            Text("Project Links", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(modifier = Modifier.height(6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // In each chip, background and border are applied before clickable, and clickable
                // before padding. This makes the tap area and ripple cover the full padded,
                // bordered chip.
                token.socialLinks.forEach { link ->
                    Box(
                        modifier = Modifier
                            .background(SlateSurfaceElevated, RoundedCornerShape(10.dp))
                            .border(BorderStroke(1.dp, SlateBorder), RoundedCornerShape(10.dp))
                            .clickable { uriHandler.openUri(link.url) }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(imageVector = Icons.Rounded.Link, contentDescription = null, modifier = Modifier.size(14.dp), tint = ElectricCyan)
                            Spacer(modifier = Modifier.width(4.dp))
                            // ifEmpty replaces only an empty label with "Link". A label made only
                            // of spaces is shown as it is.
                            Text(text = link.label.ifEmpty { "Link" }, style = MaterialTheme.typography.labelSmall, color = ElectricCyan)
                        }
                    }
                }
            }
        }
    }
}
