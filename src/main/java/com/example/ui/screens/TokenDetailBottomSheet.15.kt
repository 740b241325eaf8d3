package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.TokenNarrativeBrief
import com.example.ui.theme.BorderDark
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.MonoFontFamily
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.NeonMint
import com.example.ui.theme.RugCoralRed
import com.example.ui.theme.SlatePureBlack
import com.example.ui.theme.SlateSurface
import com.example.ui.theme.SlateSurfaceElevated
import com.example.ui.theme.SolarAmber
import java.util.Locale
import kotlin.ranges.coerceIn
import kotlin.text.take
import kotlin.text.takeLast

/**
 * This card shows a token's narrative brief: its score badge, summary, catalyst chips and up to
 * five clickable social posts.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TokenAboutAndNarrativeCard(
    brief: TokenNarrativeBrief,
    onOpenUrl: (String) -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("token_detail_about_narrative_card"),
        colors = CardDefaults.cardColors(containerColor = SlateSurfaceElevated),
        border = androidx.compose.foundation.BorderStroke(1.dp, SolarAmber.copy(alpha = 0.65f)),
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.Info,
                    contentDescription = null,
                    tint = SolarAmber,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "ABOUT / NARRATIVE (WHY IT MOVED)",
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                    color = SolarAmber,
                    modifier = Modifier.weight(1f)
                )
                // The pre-run flag picks both the colour and the label prefix. The score itself is
                // printed unchanged, against a fixed scale of 99.
                val scoreColor = if (brief.isPreRunSignal) NeonMint else SolarAmber
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = scoreColor.copy(alpha = 0.15f),
                    border = androidx.compose.foundation.BorderStroke(1.dp, scoreColor.copy(alpha = 0.4f))
                ) {
                    Text(
                        text = if (brief.isPreRunSignal) "PRE-RUN ${brief.preRunScore}/99" else "BUZZ ${brief.preRunScore}/99",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = scoreColor,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontFamily = MonoFontFamily)
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            // The summary is cut to four lines with an ellipsis so that long briefs do not push
            // the feed out of view.
            Text(
                text = brief.forensicSummary,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "WHY IT MOVED / WHY IT MATTERS",
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                color = ElectricCyan
            )
            Spacer(modifier = Modifier.height(6.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // All catalyst sources are shown without a cap. An empty list leaves the row
                // empty, while its heading above is still drawn.
                brief.catalystSources.forEach { source ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = SlateSurface,
                        border = androidx.compose.foundation.BorderStroke(1.dp, ElectricCyan.copy(alpha = 0.45f))
                    ) {
                        Text(
                            text = source,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            color = ElectricCyan,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "PRE-RUN SCANNER + FEED",
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                color = NeonMint
            )
            Spacer(modifier = Modifier.height(6.dp))
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // At most the first five posts are shown. Each card's test tag uses the lowercased
                // source, so two posts from the same source share a tag.
                brief.socialPulse.take(5).forEach { post ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("token_detail_feed_item_${post.source.lowercase()}"),
                        colors = CardDefaults.cardColors(containerColor = SlateSurface),
                        border = androidx.compose.foundation.BorderStroke(1.dp, BorderDark),
                        shape = RoundedCornerShape(8.dp),
                        onClick = { onOpenUrl(post.url) }
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
                        ) {
                            Text(
                                text = post.source,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                                color = SolarAmber
                            )
                            Text(
                                text = post.title,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * This is a quick-trade card for the day-trader account. It picks a USD buy amount between 5 and
 * 250, and it offers a sell-all button only when this token has an open position in the current
 * mode.
 */
@Composable
private fun DayTraderSolAccountQuickTradeCard(
    token: MemecoinMarketItem,
    mode: BotExecutionMode,
    solBalance: Double?,
    walletAddress: String,
    defaultBuyUsd: Double,
    solPriceUsd: Double,
    openPositions: List<DayTradePosition>,
    onBuy: (Double) -> Unit,
    onSellAll: (String) -> Unit
) {
    // Every mode other than PUMP_PORTAL_LIVE is treated as paper trading, both for the accent
    // colour and for the labels.
    val isLive = mode == BotExecutionMode.PUMP_PORTAL_LIVE
    val accent = if (isLive) SolarAmber else NeonMint
    // The amount is remembered per token and per default, so opening another token or changing the
    // default starts over from the default. That default is clamped to 5..250 USD: 300 starts at
    // 250 and 2 starts at 5.
    var selectedUsd by remember(token.id, defaultBuyUsd) { mutableDoubleStateOf(defaultBuyUsd.coerceIn(5.0, 250.0)) }
    // The SOL estimate is only computed when the SOL price is above 1.0 USD. Otherwise it is 0.0,
    // which also avoids dividing by zero. For example, 50 USD at 150 USD per SOL gives about 0.333
    // SOL.
    val solEquivalent = if (solPriceUsd > 1.0) selectedUsd / solPriceUsd else 0.0
    // Addresses of 10 or more characters show their first and last four characters joined by an
    // ellipsis. Shorter or empty addresses show the fixed vault label instead.
    val shortWallet = if (walletAddress.length >= 10) {
        "${walletAddress.take(4)}…${walletAddress.takeLast(4)}"
    } else {
        "Day Trader SOL Vault"
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("token_detail_daytrader_sol_trade_card"),
        colors = CardDefaults.cardColors(containerColor = SlateSurfaceElevated),
        border = androidx.compose.foundation.BorderStroke(1.2.dp, accent.copy(alpha = 0.7f)),
        shape = RoundedCornerShape(16.dp)
    ) {
        // A paper position counts only when it belongs to "day_trader_paper" and its tokenId
        // equals token.id exactly.
        val openPaperPosition = openPositions.firstOrNull { it.userId == "day_trader_paper" && it.tokenId == token.id }
        // A live position belongs to "day_trader_live" and is matched on tokenMint rather than
        // tokenId, ignoring case. If several positions match, the first one in the list wins.
        val openLivePosition = openPositions.firstOrNull { it.userId == "day_trader_live" && it.tokenMint.equals(token.id, ignoreCase = true) }
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.AccountBalanceWallet,
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(modifier = Modifier.size(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = shortWallet,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                        color = accent
                    )
                    Text(
                        text = if (isLive) "Real SOL live sniper rail" else "Beginner paper balance rail",
                        style = MaterialTheme.typography.labelSmall,
                        color = MutedSlateText
                    )
                }
                // The same solBalance is shown as SOL with three decimals in live mode and as
                // dollars with two decimals in paper mode. A null balance shows as zero.
                val availableLabel = if (isLive) {
                    String.format(Locale.US, "%.3f SOL", solBalance ?: 0.0)
                } else {
                    String.format(Locale.US, "$%.2f", solBalance ?: 0.0)
                }
                Text(
                    text = availableLabel,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontWeight = FontWeight.Bold,
                        fontFamily = MonoFontFamily
                    ),
                    color = NeonMint
                )
            }

            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "AMOUNT TO BUY",
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                color = MutedSlateText
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This shows whole dollars only; onBuy still receives the unrounded amount.
                Text(
                    text = String.format(Locale.US, "$%.0f", selectedUsd),
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                        fontFamily = MonoFontFamily
                    ),
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.size(8.dp))
                // Each step is 5 USD and the floor is 5. Steps keep any offset from the default,
                // so a start of 7 goes to 12, 17 and so on, while stepping down from 7 stops at 5.
                IconButton(
                    onClick = { selectedUsd = (selectedUsd - 5.0).coerceAtLeast(5.0) },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Remove,
                        contentDescription = "Decrease",
                        tint = accent
                    )
                }
                // The ceiling is 250, matching the clamp on the starting amount.
                IconButton(
                    onClick = { selectedUsd = (selectedUsd + 5.0).coerceAtMost(250.0) },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Increase",
                        tint = accent
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The SOL estimate is shown only in live mode. The paper rail is priced purely in
            // dollars.
            if (isLive) {
                Text(
                    text = "≈ ${String.format(Locale.US, "%.3f SOL", solEquivalent)} (mainnet notional)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MutedSlateText
                )
            }

            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // onBuy always receives a USD amount, in live mode as well as paper mode.
                Button(
                    onClick = { onBuy(selectedUsd) },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(
                        text = "BUY",
                        color = SlatePureBlack,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                    )
                }
                // The paper sell button appears only in paper mode with a matching open paper
                // position. It passes "$" to onSellAll.
                if (!isLive && openPaperPosition != null) {
                    OutlinedButton(
                        onClick = { onSellAll("$") },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = RugCoralRed),
                        border = androidx.compose.foundation.BorderStroke(1.dp, RugCoralRed.copy(alpha = 0.65f))
                    ) {
                        Text("SELL $", fontWeight = FontWeight.Bold)
                    }
                }
                // The live sell button appears only in live mode with a matching open live
                // position. It passes "SOL" to onSellAll, so at most one sell button is ever
                // shown.
                if (isLive && openLivePosition != null) {
                    OutlinedButton(
                        onClick = { onSellAll("SOL") },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = RugCoralRed),
                        border = androidx.compose.foundation.BorderStroke(1.dp, RugCoralRed.copy(alpha = 0.65f))
                    ) {
                        Text("SELL SOL", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
