package com.example.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.SocialPulseItem
import com.example.data.model.TokenNarrativeBrief
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import com.example.ui.theme.obsidianBg
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateSurface
import com.example.ui.theme.solarAmber
import java.util.Locale
import kotlin.collections.take

// Draws the "about and narrative" card of the token detail sheet: the headline
// block, the summary, the three key stats, the community buzz and the matched
// headlines.
@Composable
fun ColumnScope.TokenAboutAndNarrativeCard(
    accent: Color,
    brief: TokenNarrativeBrief,
    onOpenUrl: (SocialPulseItem) -> Unit
) {
    // This is a ColumnScope extension, so it can only be called from inside a Column.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = slateSurface),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Top Header: Name & Narrative badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the title column the width the badge leaves free, so long
                // category text wraps instead of pushing the badge off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "ABOUT TOKEN & LIVE NARRATIVE",
                        color = accent,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold)
                    )
                    Text(
                        text = brief.narrativeCategory,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                }

                // Status Badge
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (brief.isPreRunSignal) neonMint.copy(alpha = 0.2f) else slateSurface,
                    border = BorderStroke(1.dp, if (brief.isPreRunSignal) neonMint else slateBorder)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (brief.isPreRunSignal) {
                            // The transition is created only inside this branch, so it runs only
                            // while the brief is flagged pre-run and is dropped when the flag
                            // clears. The alpha goes from 0.3 to 1.0 in 500 ms and then back, so
                            // one full pulse takes 1000 ms.
                            val infiniteTransition = rememberInfiniteTransition(label = "pre_run_pulse_badge")
                            val pulseAlpha by infiniteTransition.animateFloat(
                                initialValue = 0.3f,
                                targetValue = 1.0f,
                                animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
                                label = "pulse_alpha"
                            )
                            // Only the dot pulses; the label beside it keeps full neonMint.
                            Box(Modifier.size(6.dp).clip(CircleShape).background(neonMint.copy(alpha = pulseAlpha)))
                            Text(
                                text = "PRE-RUN SIGNAL",
                                color = neonMint,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                            )
                        } else {
                            // The icon is held at 10 dp so it sits level with the small label
                            // text.
                            Icon(Icons.Filled.Lock, contentDescription = "Locked", tint = slateBorder, modifier = Modifier.size(10.dp))
                            Text(
                                text = "RUN LOCK-ON",
                                color = slateBorder,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                    }
                }
            }

            // Summary text
            Text(
                text = brief.aboutSummary,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall
            )

            // Metric Dashboard Grid
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(obsidianBg.copy(alpha = 0.7f))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // 1. Volume Acceleration
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Vol Accel", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    // Locale.US keeps the decimal point a dot on every device. For example, 2.345
                    // prints as "2.3x". The colour test uses the raw value, not the rounded text,
                    // so 1.96 reads "2.0x" but stays electricCyan.
                    Text(
                        text = String.format(Locale.US, "%.1fx", brief.volumeAccelMultiple),
                        color = if (brief.volumeAccelMultiple >= 2.0) neonMint else electricCyan,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily)
                    )
                }

                // 2. Buy/Sell 5m
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Buy/Sell 5m", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    // The colour test uses the raw ratio, not the printed one. A ratio of 1.96
                    // shows "2.0:1" in solarAmber, because it is still below 2.0.
                    Text(
                        text = String.format(Locale.US, "%.1f:1", brief.buySellRatio5m),
                        color = if (brief.buySellRatio5m >= 2.0) neonMint else solarAmber,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily)
                    )
                }

                // 3. Liquidity % of MC
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("LP / MC", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    // The value is printed unchanged with a literal percent sign, so it must
                    // already be in percent units; a fraction such as 0.15 would show as "0%".
                    // Rounding can hide the threshold: 14.6 shows "15%" but stays solarAmber.
                    Text(
                        text = String.format(Locale.US, "%.0f%%", brief.liquidityToMcPct),
                        color = if (brief.liquidityToMcPct >= 15.0) neonMint else solarAmber,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily)
                    )
                }
            }

            // Community Buzz/Catalyst
            Text(
                text = "WHAT PEOPLE ARE TALKING ABOUT",
                color = solarAmber,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold)
            )
            Text(
                text = brief.communityBuzzSummary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // Catalyst-source chips, shown whenever the brief carries at least one item.
            if (brief.catalystSources.isNotEmpty()) {
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The FlowRow scope is passed along so the chips are laid out by this row and
                    // wrap with its 6 dp gaps.
                    catalystSourceChip(brief, this)
                }
            }

            // Top matched headlines (capped at 3).
            if (brief.matchedHeadlines.isNotEmpty()) {
                // The divider is drawn only when headlines follow it, so an empty list leaves no
                // stray line.
                HorizontalDivider(color = slateBorder.copy(alpha = 0.5f))
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Only the first three headlines are shown, and a shorter list is shown in
                    // full. The click lambda is remembered per headline and rebuilt only when
                    // onOpenUrl or the post changes.
                    brief.matchedHeadlines.take(3).forEach { post ->
                        Surface(
                            onClick = remember(onOpenUrl, post) { { onOpenUrl(post) } },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = obsidianBg.copy(alpha = 0.65f),
                            border = BorderStroke(1.dp, slateBorder.copy(alpha = 0.6f))
                        ) {
                            headlineContent(post)
                        }
                    }
                }
            }
        }
    }

}
