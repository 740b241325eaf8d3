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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.AiSentimentAnalysis
import com.example.ui.components.ScoreBadge
import com.example.ui.theme.electricCyan
import com.example.ui.theme.neonMint
import com.example.ui.theme.slateSurface
import com.example.ui.theme.solarAmber

/**
 * Card content of the token detail sheet showing the AI sentiment details,
 * risk flags, the fresh uncreated angle and hype keywords.
 */
@Composable
private fun ColumnScope.AiSentimentCardContent(ai: AiSentimentAnalysis,scoreColor: Color) {
                    Column(Modifier.padding(14.dp)) {
                        // SpaceBetween keeps the grade column on the left and pins the badge to
                        // the right edge.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                Text(
                                    text = ai.gemGrade,
                                    color = scoreColor,
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                                )
                                Text(
                                    text = "Sentiment: ${ai.sentimentLabel} (${ai.sentimentScore}/100)",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // The badge gets the same score and color as the grade text above, so
                            // the two always match; a change to one should be made to the other.
                            ScoreBadge("AI", ai.sentimentScore, scoreColor)
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = ai.millionCapPotential,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                            color = electricCyan
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = ai.catalystSummary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Social Pulse: ${ai.socialMomentumNote}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        if (ai.riskFlags.isNotEmpty()) {
                            // The spacer sits inside the guard so an empty flag list leaves no
                            // stray gap before the next section.
                            Spacer(Modifier.height(8.dp))
                            ai.riskFlags.forEach { flag ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The content description is null because the icon is only
                                    // decoration; the flag text next to it carries the meaning for
                                    // screen readers.
                                    Icon(Icons.Rounded.Warning, null, Modifier.size(14.dp), tint = solarAmber)
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        text = flag,
                                        color = solarAmber,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                        // AI-identified uncreated angle.
                        if (ai.freshUncreatedAngle.isNotBlank()) {
                            // This runs only for a non-blank angle, so an empty or whitespace-only
                            // value shows no empty bordered box and adds no extra 10dp gap.
                            Spacer(Modifier.height(10.dp))
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                                color = slateSurface,
                                border = BorderStroke(1.dp, neonMint.copy(alpha = 0.65f))
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The content description is null because the label text
                                        // beside the bulb already names the section.
                                        Icon(Icons.Rounded.Lightbulb, null, Modifier.size(15.dp), tint = neonMint)
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            "FRESH UNCREATED ANGLE",
                                            color = neonMint,
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = ai.freshUncreatedAngle,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                        if (ai.hypeKeywords.isNotEmpty()) {
                            // The spacer is guarded for the same reason: with no keywords, the
                            // card ends right after the last shown section.
                            Spacer(Modifier.height(10.dp))
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Only the first six keywords become chips and the rest are
                                // dropped without notice. FlowRow wraps the chips onto more lines,
                                // so a narrow sheet adds height rather than clipping them.
                                ai.hypeKeywords.take(6).forEach { HypeChip(it) }
                            }
                        }
                    }
}
