package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.ActiveBotDeployment
import com.example.ui.theme.Obsidian800
import com.example.ui.theme.coolAsh
import com.example.ui.theme.crimsonCoral
import com.example.ui.theme.electricCyan
import com.example.ui.theme.neonMint
import com.example.ui.theme.solarAmber
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import java.util.Locale

// Card for an active bot deployment: phase badge, coin logo error row and the expandable launch kit.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ActiveBotDeploymentCard(
    deployment: ActiveBotDeployment,
    launchKeys: LaunchKeys?,
    onRegenLogo: () -> Unit,
    onRegenDevWallet: () -> Unit,
    onRegenFunderWallet: () -> Unit,
    onStopDeployment: () -> Unit,
    onOpenKeysAndSeed: () -> Unit
) {
    // Composition locals are read here, in composable scope, so the chip builder gets them as
    // plain arguments.
    val uriHandler = LocalUriHandler.current
    
    // The label is matched as an exact, case-sensitive string, so any other spelling or an
    // unlisted phase falls back to electricCyan. "Paper Active" and "Live Trading" share neonMint,
    // and both stopped and action-required phases share crimsonCoral.
    val cardAccentColor = when (deployment.phase.label) {
        "Paper Active" -> neonMint
        "Live Trading" -> neonMint
        "Preflight" -> solarAmber
        "Hibernating" -> coolAsh
        "Asleep / Stopped" -> crimsonCoral
        "Action Required" -> crimsonCoral
        else -> electricCyan
    }

    val launchPkg = deployment.launchPackage
    val endpoints = deployment.endpoints

    // Plain remember keeps the expanded flag across recompositions at this call site only. It
    // starts collapsed again whenever the card leaves composition, and it is not saved across
    // configuration changes.
    val isExpanded = remember { androidx.compose.runtime.mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, cardAccentColor.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Obsidian800),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // weight(1f) gives the title column all width left over after the 28dp expand
                // button, which stays pinned at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(
                            imageVector = Icons.Outlined.Sensors,
                            contentDescription = "Active Bot",
                            modifier = Modifier.size(14.dp),
                            tint = cardAccentColor
                        )
                        // A blank ticker, including one of only spaces, falls back to the strategy
                        // name so the title is never empty.
                        Text(
                            text = launchPkg.tickerSymbol.ifBlank { deployment.strategyName },
                            color = textPrimary,
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                        )
                        Box(
                            modifier = Modifier
                                .border(1.dp, cardAccentColor.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                                .background(cardAccentColor.copy(alpha = 0.08f), RoundedCornerShape(4.dp))
                        ) {
                            Text(
                                text = deployment.phase.label.uppercase(Locale.ROOT),
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = cardAccentColor,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // The handle from the live endpoints wins, and the launch package handle is
                    // used only when that one is blank. An empty result still prints the prefix
                    // with nothing after it.
                    Text(
                        text = "Live Team Socials: ${endpoints.xHandle.ifBlank { launchPkg.xHandle }}",
                        color = textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                IconButton(onClick = { isExpanded.value = !isExpanded.value }, modifier = Modifier.size(28.dp)) {
                    Icon(
                        imageVector = if (isExpanded.value) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                        contentDescription = "Expand",
                        tint = textMuted,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            // The error row needs both a logo error and loaded launch keys. With keys still null,
            // a failed logo shows nothing here.
            if (launchPkg.logoError != null && launchKeys != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets a long error message take the free width and wrap, so the
                    // "Tap Regen" hint keeps its own space at the end.
                    Text(
                        text = "Coin image failed: ${launchPkg.logoError}",
                        modifier = Modifier.weight(1f),
                        color = crimsonCoral,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = "Tap Regen",
                        color = solarAmber,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }

            if (isExpanded.value) {
                Column(modifier = Modifier.padding(10.dp)) {
                    // This header always shows the launch package handle, even when the summary
                    // line above shows the endpoint handle instead.
                    Text(
                        text = "NARRATIVE & X SOCIAL LAUNCH KIT (${launchPkg.xHandle})",
                        color = solarAmber,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = launchPkg.narrativeThesis,
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "\"${launchPkg.xLaunchPost}\"",
                        color = neonMint,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Supply: ${launchPkg.tokenSupply} \u2022 Dev Alloc: ${launchPkg.recommendedDevAllocationPct}",
                        color = textSecondary,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = "Peak Window: ${launchPkg.peakLaunchWindow} \u2022 KOTH: ${launchPkg.kothMilestonePlan}",
                        color = solarAmber,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "TG: ${launchPkg.telegramUrl} \u2022 Web: ${launchPkg.websiteUrl}",
                        color = electricCyan,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.height(8.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The chips receive the URI handler and clipboard captured above, together
                        // with only the logo-regen and keys callbacks.
                        launchKitChips(uriHandler, launchPkg, clipboard, onRegenLogo, onOpenKeysAndSeed)
                    }
                }
            }
        }
    }
}
