/*
 * Renders trading-bot deployment cards in Jetpack Compose and draws their market-cap chart on a
 * Canvas. The ActiveBotDeploymentCard overload that takes solPriceUsd picks a border accent from
 * phase and profit, then hands everything to the overload whose first parameter is a
 * BotLaunchPackage. That overload lays out the logo, KPI chips, chart, take-profit ladder, buttons
 * and log tape. The overload taking a StoredDeployerWallet is a compact variant whose launch kit
 * opens on tap, and TradeBotDeploymentCard renders a separate TradeBotState model whose status
 * line comes from miniBotStatus. Both full cards share LadderStepPill and BotBondingCurveCanvas,
 * which leaves all geometry to drawBondingCurve; the only state held here is the compact card's
 * expand flag.
 */
package com.example.ui.screens

import com.example.data.wallet.StoredDeployerWallet
import com.example.ui.components.formatMarketCap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.ActiveBotDeployment
import com.example.data.model.BotLifecyclePhase
import com.example.ui.theme.CrimsonCoral
import com.example.ui.theme.NeonMint
import com.example.ui.theme.SlateSurface
import com.example.ui.theme.VioletPulse
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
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
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import com.example.data.model.BotLaunchPackage
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateSurfaceElevated
import com.example.ui.theme.violetPulse
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PrecisionManufacturing
import androidx.compose.material3.Divider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.rememberTextMeasurer
import com.example.ui.theme.Danger
import com.example.ui.theme.Success
import com.example.ui.theme.bnbYellow
import com.example.ui.theme.solLime
import com.example.ui.theme.solTeal
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.sp
import com.example.ui.components.formatCompactUsd
import com.example.ui.theme.obsidianBg
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.Image
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Rocket
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.TrendingDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.example.data.model.BotExecutionMode
import com.example.data.model.BotStrategyConfig
import com.example.ui.components.formatPct
import com.example.ui.components.formatSolPrice
import com.example.ui.theme.moonFluidCardBrush
import kotlin.collections.take
import kotlin.text.take
import kotlin.text.takeLast
import kotlin.text.removePrefix

/**
 * Entry overload that wraps the full deployment layout in a bordered card. It computes only the
 * border accent and the test tag. Everything else is forwarded, in a different order from this
 * signature, to the overload whose first parameter is a BotLaunchPackage. onOpenKeysAndSeed
 * defaults to a no-op, so a caller that omits it gets a Keys & Seed button that does nothing.
 */
@Composable
fun ActiveBotDeploymentCard(
    deployment: ActiveBotDeployment,
    solPriceUsd: Double,
    onSimulatePump: () -> Unit,
    onSimulateDip: () -> Unit,
    onTogglePause: () -> Unit,
    onSellToMoonbag: () -> Unit,
    onCloseAll: () -> Unit,
    onRegenLogo: () -> Unit,
    onOpenKeysAndSeed: () -> Unit = {},
    onDismiss: () -> Unit
) {
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    val pkg = deployment.launchPackage
    val cfg = deployment.config

    // Zero net profit counts as up, so a break-even deployment gets the mint accent rather than
    // coral.
    val isUp = deployment.netProfitSol >= 0.0
    // The moonbag phase is checked first and wins over the profit sign, so a MOONBAG_RIDING
    // deployment at a loss still gets the violet accent.
    val accentColor = when {
        deployment.phase == BotLifecyclePhase.MOONBAG_RIDING -> VioletPulse
        isUp -> NeonMint
        else -> CrimsonCoral
    }

    // The tag is built from the ticker with one leading "$" removed and then lowercased, so
    // "$PEPE" yields "bot_deployment_card_pepe". Two tickers that differ only by that prefix or by
    // letter case get the same tag.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("bot_deployment_card_${pkg.ticker.removePrefix("$").lowercase()}"),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = SlateSurface),
        border = BorderStroke(1.2.dp, accentColor.copy(alpha = 0.78f))
    ) {
        // Arguments are positional, and most of the callbacks share the type () -> Unit. A swapped
        // pair would still compile but wire a button to the wrong action, so this order must track
        // the target overload's parameter list.
        ActiveBotDeploymentCard(
            pkg, deployment, cfg, accentColor, solPriceUsd, onDismiss, onRegenLogo, onOpenKeysAndSeed,
            onSimulatePump, onSimulateDip, onTogglePause, onSellToMoonbag, onCloseAll
        )
    }
}

// Card for an active bot deployment: phase badge, coin logo error row and the expandable launch kit.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ActiveBotDeploymentCard(
    deployment: ActiveBotDeployment,
    launchKeys: StoredDeployerWallet?,
    onRegenLogo: () -> Unit,
    onRegenDevWallet: () -> Unit,
    onRegenFunderWallet: () -> Unit,
    onStopDeployment: () -> Unit,
    onOpenKeysAndSeed: () -> Unit
) {
    val uriHandler = LocalUriHandler.current
    
    // The accent is chosen by matching the phase's display label against fixed strings, not by the
    // enum constant. A label that differs from these in spelling or case falls through to electric
    // cyan. Paper and live trading share mint, and both the stopped and action-required labels
    // share coral.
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

    // Plain remember state survives recomposition but not configuration changes. The card starts
    // collapsed again whenever it leaves composition and comes back, and after activity
    // recreation.
    val isExpanded = remember { androidx.compose.runtime.mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // The border modifier uses the same 8dp corner as the card shape, so the outline follows the
    // card's rounded edge. Its 40% alpha accent tints the card by phase.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, cardAccentColor.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Obsidian800),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // Three stacked sections: a header row that is always shown, an optional logo-failure row,
        // and the launch kit that appears only while expanded.
        Column(modifier = Modifier.fillMaxWidth()) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // weight(1f) gives the title column all the width left after the fixed 28dp expand
                // button. A long handle therefore ellipsizes instead of pushing the button off the
                // row.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(
                            imageVector = Icons.Outlined.Sensors,
                            contentDescription = "Active Bot",
                            modifier = Modifier.size(14.dp),
                            tint = cardAccentColor
                        )
                        // A blank ticker, including one of only spaces, falls back to the token
                        // name so the title is never empty.
                        Text(
                            text = launchPkg.ticker.ifBlank { launchPkg.name },
                            color = textPrimary,
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                        )
                        // The phase badge uses the card accent at 50% alpha for its outline and 8%
                        // for its fill, both with 4dp corners, so it matches the card border.
                        Box(
                            modifier = Modifier
                                .border(1.dp, cardAccentColor.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                                .background(cardAccentColor.copy(alpha = 0.08f), RoundedCornerShape(4.dp))
                        ) {
                            // Uppercasing with Locale.ROOT keeps the badge text identical on every
                            // device locale. A locale-sensitive uppercase would, for example, turn
                            // "i" into a dotted capital under a Turkish locale.
                            Text(
                                text = deployment.phase.label.uppercase(Locale.ROOT),
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = cardAccentColor,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // The launch package handle is shown; an empty one still prints the prefix
                    // with nothing after it.
                    Text(
                        text = "Live Team Socials: ${launchPkg.xHandle}",
                        color = textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Each tap flips the flag, which recomposes the card with or without the kit and
                // swaps the arrow between up and down.
                IconButton(onClick = { isExpanded.value = !isExpanded.value }, modifier = Modifier.size(28.dp)) {
                    Icon(
                        imageVector = if (isExpanded.value) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                        contentDescription = "Expand",
                        tint = textMuted,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            // The failure row needs both a logo error and non-null launch keys; with keys null, a
            // failed logo shows no error here. The "Tap Regen" text has no click handler of its
            // own, so regeneration runs through the Regen logo button in the expanded kit.
            if (launchPkg.logoError != null && launchKeys != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The error text takes weight(1f), so it wraps within the space left beside
                    // the Tap Regen label instead of squeezing it out.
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

            // Every field of the launch package is shown as Kotlin string templates render it,
            // with no formatting applied. Supply and dev allocation therefore appear exactly as
            // their values print.
            if (isExpanded.value) {
                Column(modifier = Modifier.padding(10.dp)) {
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
                    // The launch post is wrapped in literal double quotes so it reads as the
                    // quoted post text.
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
                    // The Telegram and website URLs are plain text here and are not clickable;
                    // only the Post on X button opens a link.
                    Text(
                        text = "TG: ${launchPkg.telegramUrl} \u2022 Web: ${launchPkg.websiteUrl}",
                        color = electricCyan,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.height(8.dp))
                    // FlowRow wraps the four action buttons onto new lines when width runs out,
                    // with 8dp gaps in both directions. It also supplies the FlowRowScope receiver
                    // that DeploymentActionButtons requires.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Of this card's callbacks, only onRegenLogo and onOpenKeysAndSeed reach
                        // the buttons. The link and copy buttons act directly on the launch
                        // package through the URI handler and clipboard.
                        DeploymentActionButtons(launchPkg, uriHandler, clipboard, onRegenLogo, onOpenKeysAndSeed)
                    }
                }
            }
        }
    }
}

// Action buttons shown in the flow row of a deployed bot's card.
@Composable
internal fun FlowRowScope.DeploymentActionButtons(
    pkg: BotLaunchPackage,
    uriHandler: UriHandler,
    clipboard: ClipboardManager,
    onRegenLogo: () -> Unit,
    onOpenKeysAndSeed: () -> Unit
) {
    // runCatching swallows any exception from openUri, such as no app being able to handle the
    // link. In that case the tap does nothing instead of crashing.
    OutlinedButton(
        modifier = Modifier.height(38.dp),
        onClick = {
            runCatching { uriHandler.openUri(pkg.xComposeUrl) }
        },
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, electricCyan.copy(alpha = 0.7f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Icon(Icons.Rounded.Share, contentDescription = null, modifier = Modifier.size(14.dp), tint = electricCyan)
        Spacer(Modifier.width(4.dp))
        Text("Post on X", color = electricCyan)
    }
    // The copied text is the launch post, a blank line, the thread reply, then "TG: " and the
    // Telegram URL on its own line, giving the shape POST\n\nREPLY\nTG: URL.
    OutlinedButton(
        modifier = Modifier.height(38.dp),
        onClick = {
            val text = buildString {
                append(pkg.xLaunchPost)
                append("\n\n")
                append(pkg.xThreadReply)
                append("\nTG: ")
                append(pkg.telegramUrl)
            }
            clipboard.setText(AnnotatedString(text))
        },
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, slateBorder),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Icon(Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(14.dp), tint = slateBorder)
        Spacer(Modifier.width(4.dp))
        Text("X Copy", color = slateBorder)
    }
    // This button forwards straight to onRegenLogo and holds no state, so any logo refresh and its
    // result come from the caller.
    OutlinedButton(
        modifier = Modifier.height(38.dp),
        onClick = onRegenLogo,
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, solarAmber.copy(alpha = 0.7f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Icon(Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(14.dp), tint = solarAmber)
        Spacer(Modifier.width(4.dp))
        Text("Regen logo", color = solarAmber)
    }
    // This test tag is the only one among the four buttons, letting UI tests find the keys entry
    // point.
    OutlinedButton(
        modifier = Modifier.height(38.dp).testTag("bot_keys_seed_button"),
        onClick = onOpenKeysAndSeed,
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, violetPulse.copy(alpha = 0.85f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Icon(Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = violetPulse)
        Spacer(Modifier.width(4.dp))
        Text("Keys & mnemonic", color = violetPulse)
    }
}

/**
 * Shows PlayArrow while auto-trading is paused, offering resume, and Pause otherwise. The RowScope
 * receiver limits calls to inside a Row.
 */
@Composable
private fun RowScope.PauseResumeIcon(deployment: ActiveBotDeployment) {
    Icon(
        imageVector = if (deployment.isAutoTradingPaused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
        contentDescription = "Pause or resume bot",
        modifier = Modifier.size(18.dp),
        tint = electricCyan
    )
}

/**
 * Compact KPI tile with a label, a bold monospace value tinted with accent, and a sub-line in the
 * accent with alpha set to 0.85. The value ellipsizes when too long. Callers size it through
 * modifier, and the deployment card gives each of its three chips weight(1f) for equal thirds.
 */
@Composable
private fun BotKpiChip(
    label: String,
    value: String,
    sub: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = slateSurfaceElevated,
        border = BorderStroke(1.dp, slateBorder)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(label, color = textSecondary, style = MaterialTheme.typography.labelSmall)
            Text(
                value,
                color = accent,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The sub-line is capped at one line without an ellipsis, so overflowing text is cut
            // off rather than marked.
            Text(
                sub,
                color = accent.copy(alpha = 0.85f),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
        }
    }
}

/**
 * Renders a TradeBotState in five sections spaced 12dp apart: a header with the mode and a STOPPED
 * badge, a three-column stats row, the take-profit and dump ladder beside the market-cap chart, a
 * status line from miniBotStatus, and total profit. Mode is compared as a plain string. Only exact
 * "SNIPER" and "AI" get their own accents; any other value, including lowercase variants, uses
 * teal.
 */
@Composable
fun TradeBotDeploymentCard(
    state: TradeBotState,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val accent = when (state.mode) {
        "SNIPER" -> solLime
        "AI"     -> bnbYellow
        else     -> solTeal
    }
    // Only SNIPER mode calls the drop a Dev Dump; every other mode says Whale Dump. miniBotStatus
    // inserts this label into the dump message.
    val dropLabel = if (state.mode == "SNIPER") "Dev Dump" else "Whale Dump"
    val sl = state.stopLoss

    // The background is the accent at 5% alpha and the border at 25%, so the mode colour tints the
    // whole card. clip keeps the content inside the 12dp corners.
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
                Text(
                    "Trade Bot Deployed — ${state.mode}",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The STOPPED badge appears only for SL_HIT; a live bot shows nothing between the
                // title and the close icon.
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
                // The close icon gets a remembered interaction source and a null indication, so a
                // tap triggers onClose without a ripple. Remembering the source keeps one instance
                // across recompositions.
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
                StatPill("Entry MC",   formatMarketCap(state.entryMarketCap),    solTeal)
                // These 1dp-wide dividers at 6% white separate the three stats. SpaceEvenly
                // spreads the pills and dividers with equal gaps.
                Divider(
                    modifier = Modifier.height(32.dp).width(1.dp),
                    color = Color.White.copy(alpha = 0.06f)
                )
                // toInt truncates toward zero, so 15.7 shows as "15%", followed by the compact
                // label in parentheses.
                StatPill("Stop Loss",  "${sl.slPercent.toInt()}% (${sl.slCompactLabel})", Danger)
                Divider(
                    modifier = Modifier.height(32.dp).width(1.dp),
                    color = Color.White.copy(alpha = 0.06f)
                )
                // tradeAmountSol is a Double printed in its default string form, so one SOL shows
                // as "1.0 SOL" and a quarter as "0.25 SOL".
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
                    // The TP1 pill names the percentage sold at TP1, with its market-cap level
                    // below. It turns teal with a check once tp1Hit is set.
                    LadderStepPill(
                        title = "TP1 ${state.sellAtTp1}%",
                        sub   = formatMarketCap(state.takeProfit1Mc),
                        hit   = state.tp1Hit,
                        accent = solTeal,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // TP2 is the level where the remaining position goes, matching the status text
                    // shown once tp2Hit is set.
                    LadderStepPill(
                        title = "TP2 remaining",
                        sub   = formatMarketCap(state.takeProfit2Mc),
                        hit   = state.tp2Hit,
                        accent = bnbYellow,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The dump step shows runnerSellPct, the share sold when the drop is detected,
                    // at the dump1Mc level.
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
                    // Only entry and the two take-profit levels reach the chart. dump1Mc appears
                    // in the ladder but is not drawn as a line.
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
                    // Stop-loss hits use the danger red, and a live bot uses the mode accent so
                    // the strip matches the card tint.
                    TradeBotStatus.SL_HIT -> Danger
                    TradeBotStatus.LIVE   -> accent
                    else                  -> Success
                },
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold
            )

            // ── Profit summary ────────────────────────────────────────────────
            SummaryRow("Total Profit", formatPct(state.profitPercent),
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
    // A hit step gets a 20% alpha accent fill, a solid accent border and accent text. An unhit
    // step keeps the elevated surface, slate border and muted text. Both text lines are
    // single-line without an ellipsis.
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
                // The check icon and its 2dp gap are added only when hit, so the title shifts
                // right by 13dp once the step triggers.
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
    // rememberTextMeasurer is composable, so it has to be obtained here rather than inside the
    // Canvas draw lambda. Remembering it keeps its layout cache across recompositions and redraws.
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier = modifier) {
        // Arguments are positional. The three market-cap values are all Double, so swapping any of
        // them still compiles but draws the wrong levels.
        drawBondingCurve(historyMc, entryMc, tp1Mc, tp2Mc, accent, textMeasurer)
    }
}

/**
 * Draws the whole chart in one pass, in order: a right-hand axis strip 74dp wide with a header,
 * then grid lines at top, middle and bottom with price labels. Next come dashed entry, TP1 and
 * optional TP2 levels, then a step line of the history with a gradient fill under it, and finally
 * a dashed live line with a filled price chip on the axis. Later calls paint over earlier ones, so
 * levels sit beneath the curve and the live chip stays on top.
 */
private fun DrawScope.drawBondingCurve(
    history: List<Double>,
    entryMC: Double,
    tp1MC: Double,
    tp2MC: Double,
    accent: Color,
    textMeasurer: TextMeasurer
) {
    val priceAxisWidth = 74.dp.toPx()
    // The plotted area is everything left of the axis strip. It is floored at 1px so a canvas
    // narrower than 74dp still gives a positive width and a positive step between points.
    val chartW = (size.width - priceAxisWidth).coerceAtLeast(1f)

    // Data points for the step-line; the last point is the live MC.
    val mcPoints = if (history.size >= 2) history
    else listOf(entryMC, history.lastOrNull() ?: entryMC)
    // mcPoints always holds at least two values. An empty history becomes [entry, entry], a flat
    // line at entry, and a single reading h becomes [entry, h], one step from entry. Its last
    // value is therefore the live market cap.
    val liveMC = mcPoints.last()

    // Because mcPoints is never empty, minOrNull and maxOrNull always return a value and the
    // fallbacks after the elvis operator do not apply.
    val rawMin = mcPoints.minOrNull() ?: entryMC
    val rawMax = mcPoints.maxOrNull() ?: tp1MC
    // The visible range always stretches to 15% below entry and 10% above TP1. Example: history
    // 900 and 1200, entry 1000 and TP1 2000 give minV = min(900, 850) = 850 and maxV = max(1200,
    // 2200) = 2200, a range of 1350.
    val minV = min(rawMin, entryMC * 0.85)
    val maxV = max(rawMax, tp1MC * 1.1)
    // Flooring the range at 100 keeps the division in mcY finite when the minimum and maximum
    // coincide, as when every value is zero.
    val range = (maxV - minV).coerceAtLeast(100.0)

    // 14% of the height is left empty above and below the plotted values so the extremes never
    // touch the edges. On a canvas 100px tall, padY is 14 and usableH is 72.
    val padY = size.height * 0.14f
    val usableH = (size.height - 2f * padY).coerceAtLeast(1f)
    val height = size.height

    /** Map any MC value to a canvas Y coordinate. */
    fun mcY(mc: Double): Float {
        // minV maps to the bottom pad edge and minV + range to the top pad edge, and anything
        // outside is clamped to those edges. With the example range and a 100px canvas, 1000 gives
        // norm (1000 - 850) / 1350 ≈ 0.111 and y ≈ 100 - 14 - 8 = 78.
        val norm = ((mc - minV) / range).toFloat().coerceIn(0f, 1f)
        return height - padY - norm * usableH
    }

    val axisLabelStyle = TextStyle(
        color = textSecondary,
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = monoFontFamily
    )
    val axisHeaderStyle = axisLabelStyle.copy(
        color = electricCyan,
        fontWeight = FontWeight.Bold
    )

    // The axis header sits 6dp right of the chart edge and 1dp from the top. Grid labels are
    // clamped to start at least 12dp down, so they never overlap it.
    drawText(
        textLayoutResult = textMeasurer.measure("MC ($)", axisHeaderStyle),
        topLeft = Offset(chartW + 6.dp.toPx(), 1.dp.toPx())
    )

    // These are fractions of usable height measured from the top. Fraction 0 is the top line,
    // labelled maxV, and 1 is the bottom line, labelled maxV minus range; the example range gives
    // 2200, 1525 and 850.
    val gridLevels = listOf(0f, 0.5f, 1f)
    gridLevels.forEach { f ->
        val gy = padY + usableH * f
        val priceAtLine = maxV - (f * range)
        drawLine(
            color = slateBorder.copy(alpha = 0.55f),
            start = Offset(0f, gy),
            end = Offset(chartW, gy),
            strokeWidth = 0.8f.dp.toPx()
        )
        val label = textMeasurer.measure(formatCompactUsd(priceAtLine), axisLabelStyle)
        // Each label is centred on its grid line, then clamped between 12dp and the canvas bottom
        // minus the label height. The upper bound is floored at 12dp because coerceIn throws when
        // its minimum exceeds its maximum, which would happen on a canvas shorter than a label
        // plus 12dp.
        drawText(
            textLayoutResult = label,
            topLeft = Offset(
                chartW + 6.dp.toPx(),
                (gy - label.size.height / 2f).coerceIn(
                    12.dp.toPx(),
                    (size.height - label.size.height).coerceAtLeast(12.dp.toPx())
                )
            )
        )
    }

    // Full-height vertical line separating the plotted area from the price axis strip.
    drawLine(
        color = slateBorder,
        start = Offset(chartW, 0f),
        end = Offset(chartW, size.height),
        strokeWidth = 1.dp.toPx()
    )

    val yEntry = mcY(entryMC)
    // Dash intervals are in pixels, not dp, so dashes look shorter on denser screens. Entry uses 6
    // on, 6 off, and the take-profit lines use 8 on, 6 off.
    drawLine(
        color = textSecondary.copy(alpha = 0.45f),
        start = Offset(0f, yEntry),
        end = Offset(chartW, yEntry),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
    )
    val yTp1 = mcY(tp1MC)
    drawLine(
        color = neonMint.copy(alpha = 0.45f),
        start = Offset(0f, yTp1),
        end = Offset(chartW, yTp1),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
    )
    // TP2 line only when it fits on the chart.
    if (tp2MC <= maxV) {
        // The guard matters because mcY clamps. A TP2 above maxV would otherwise be pinned to the
        // top pad edge and look like a level the chart does not actually span.
        val yTp2 = mcY(tp2MC)
        drawLine(
            color = electricCyan.copy(alpha = 0.40f),
            start = Offset(0f, yTp2),
            end = Offset(chartW, yTp2),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
        )
    }

    // Points are spread evenly from x = 0 to chartW, so the last point lands on the axis divider;
    // with two points, stepX equals chartW. The divisor floor of 1 is a guard only, since mcPoints
    // never has fewer than two entries.
    val stepX = chartW / (mcPoints.size - 1).coerceAtLeast(1)
    val pts: List<Offset> = mcPoints.mapIndexed { i, mc ->
        Offset(i * stepX, mcY(mc))
    }

    val stepFill = Path()
    // Each step runs horizontally at the previous value, then vertically to the new one, so a
    // change shows at the sample where it happened. Points (0, 78) and (50, 60) give moveTo(0,
    // 78), lineTo(50, 78), lineTo(50, 60).
    pts.forEachIndexed { i, pt ->
        if (i == 0) stepFill.moveTo(pt.x, pt.y)
        else {
            stepFill.lineTo(pt.x, pts[i - 1].y)
            stepFill.lineTo(pt.x, pt.y)
        }
    }

    // The fill copies the step path and closes it down to the canvas bottom at both ends, covering
    // the area under the curve. It uses the full height rather than the bottom pad edge, so the
    // shading reaches the canvas floor.
    val fillDeck = Path().apply {
        addPath(stepFill)
        lineTo(pts.last().x, height)
        lineTo(pts.first().x, height)
        close()
    }
    // With no start or end given, verticalGradient spans the whole draw area, fading from 25%
    // accent at the top of the canvas to transparent at the bottom.
    drawPath(
        path = fillDeck,
        brush = Brush.verticalGradient(
            colors = listOf(accent.copy(alpha = 0.25f), Color.Transparent)
        )
    )

    // Square caps and miter joins keep the step corners sharp. The stroke is drawn after the fill,
    // so the line sits on top of its shading.
    drawPath(
        path = stepFill,
        color = accent,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Square, join = StrokeJoin.Miter)
    )

    // The live line marks the last point's value, the current market cap, across the full chart
    // width.
    val yLive = mcY(liveMC)
    drawLine(
        color = accent.copy(alpha = 0.8f),
        start = Offset(0f, yLive),
        end = Offset(chartW, yLive),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f), 0f)
    )

    val liveLabelText = formatCompactUsd(liveMC)
    val lp = TextStyle(
        color = obsidianBg,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = monoFontFamily
    )
    val liveMcLayout = textMeasurer.measure(liveLabelText, lp)
    // The chip adds 4dp of padding on each side of the text and is capped at 70dp, the axis width
    // less 4dp. Starting 3dp into the strip, it therefore ends inside the canvas's right edge.
    val chipW = (liveMcLayout.size.width + 8.dp.toPx()).coerceAtMost(priceAxisWidth - 4.dp.toPx())
    val chipH = liveMcLayout.size.height + 5.dp.toPx()
    // The chip is centred on the live line, then clamped to start at least 11dp down, below the
    // header, and to end at the canvas bottom. The floor on the upper bound again keeps coerceIn
    // from throwing on a very short canvas.
    val chipY = (yLive - chipH / 2f).coerceIn(11.dp.toPx(), (size.height - chipH).coerceAtLeast(11.dp.toPx()))
    val chipX = chartW + 3.dp.toPx()

    drawRoundRect(
        color = accent,
        topLeft = Offset(chipX, chipY),
        size = Size(chipW, chipH),
        cornerRadius = CornerRadius(4.dp.toPx())
    )
    // Text is inset 4dp from the chip's left and 2.5dp from its top, half of the 5dp added to the
    // height, so it sits vertically centred.
    drawText(
        textLayoutResult = liveMcLayout,
        topLeft = Offset(chipX + 4.dp.toPx(), chipY + 2.5f.dp.toPx())
    )
}

/**
 * Full deployment layout: logo and identity header, KPI chips, market-cap chart, take-profit
 * ladder, launch actions, trading controls and the execution tape. All values are read from
 * deployment, pkg and cfg, and every button only forwards to its callback. What the card shows
 * changes only when the caller supplies new values. The accent passed in colours the mode badge
 * and the chart.
 */
@Composable
fun ActiveBotDeploymentCard(
    pkg: BotLaunchPackage,
    deployment: ActiveBotDeployment,
    cfg: BotStrategyConfig,
    accent: Color,
    solPriceUsd: Double,
    onDismiss: () -> Unit,
    onRegenLogo: () -> Unit,
    onOpenKeysAndSeed: () -> Unit,
    onSimulatePump: () -> Unit,
    onSimulateDip: () -> Unit,
    onTogglePause: () -> Unit,
    onSellToMoonbag: () -> Unit,
    onCloseAll: () -> Unit
) {
    // The Column is painted with moonFluidCardBrush before padding is applied, so the brush also
    // covers the 16dp padding band.
    Card {
        Column(
            modifier = Modifier
                .background(moonFluidCardBrush)
                .padding(16.dp)
        ) {
            // Logo + meta
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Generated logo, or a ticker placeholder when none is available
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(slateSurfaceElevated),
                    contentAlignment = Alignment.Center
                ) {
                    // The bitmap is read once into a local, so the null check and the image use
                    // see the same value.
                    val logoBitmap = pkg.logoBitmap
                    if (logoBitmap != null) {
                        // ContentScale.Crop fills the whole 60dp square and trims whatever falls
                        // outside its aspect ratio.
                        Image(
                            bitmap = logoBitmap.asImageBitmap(),
                            contentDescription = "${pkg.ticker} generated coin logo",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The placeholder is the ticker without one leading "$", cut to four
                            // characters, so "$MOONDOG" shows "MOON".
                            Text(
                                text = pkg.ticker.removePrefix("$").take(4),
                                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily),
                                color = solarAmber
                            )
                            // Shows "NO ART" when a logo error is recorded, and "GEN" when there
                            // is neither a bitmap nor an error.
                            Text(
                                if (pkg.logoError != null) "NO ART" else "GEN",
                                style = MaterialTheme.typography.labelSmall,
                                color = crimsonCoral
                            )
                        }
                    }
                }

                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = pkg.ticker,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily),
                            color = solarAmber
                        )
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = slateSurfaceElevated,
                            border = BorderStroke(1.dp, accent)
                        ) {
                            Text(
                                text = when (deployment.mode) {
                                    // Two modes have their own badge text; any other
                                    // BotExecutionMode is labelled ROUTER.
                                    BotExecutionMode.SIMULATION_CURVE -> "SIMULATION"
                                    BotExecutionMode.PUMP_PORTAL_LIVE -> "LIVE JITO"
                                    else -> "ROUTER"
                                },
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold, fontFamily = monoFontFamily),
                                color = accent,
                                modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
                            )
                        }
                    }
                    Text(
                        text = pkg.name,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The snipe segment appears only for a positive devBuyUsd. It is formatted
                    // with Locale.US to two decimals, so 12.5 becomes "$12.50 Snipe • " on every
                    // device; zero omits the segment.
                    val snipeLabel = if (cfg.devBuyUsd > 0) "$${"%.2f".format(Locale.US, cfg.devBuyUsd)} Snipe • " else ""
                    // The mint address is shortened to its first 6 and last 4 characters. An
                    // address of 10 characters or fewer repeats characters, so "ABCDEFGH" becomes
                    // "ABCDEF...EFGH".
                    Text(
                        text = "${deployment.mode.badge} • ${pkg.platformName} • ${snipeLabel}CA ${deployment.mintAddress.take(6)}...${deployment.mintAddress.takeLast(4)}",
                        style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily),
                        color = electricCyan
                    )
                    // The dev line appears only when deployerAddress has a non-whitespace
                    // character. It shows the first and last 6 characters.
                    if (deployment.deployerAddress.isNotBlank()) {
                        Text(
                            text = "Unique Dev: ${deployment.deployerAddress.take(6)}...${deployment.deployerAddress.takeLast(6)}",
                            style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily),
                            color = neonMint
                        )
                    }
                }

                // minimumInteractiveComponentSize keeps the dismiss target at least the Material
                // minimum touch size.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.minimumInteractiveComponentSize()
                ) {
                    Icon(Icons.Rounded.Close, "Dismiss deployment")
                }
            }

            // The error banner shows only when there is an error and no bitmap. When a bitmap is
            // present, the error text is not shown.
            if (pkg.logoError != null && pkg.logoBitmap == null) {
                Spacer(Modifier.height(6.dp))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = slateSurfaceElevated,
                    border = BorderStroke(1.dp, crimsonCoral.copy(alpha = 0.55f))
                ) {
                    Text(pkg.logoError, color = crimsonCoral)
                }
            }

            Spacer(Modifier.height(10.dp))

            // KPI HUD row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Value is the current market cap and the sub-line is the PnL percent, mint when
                // zero or positive and coral when negative.
                BotKpiChip(
                    "Mkt Cap",
                    formatCompactUsd(deployment.currentMarketCapUsd),
                    formatPct(deployment.pnlPct),
                    if (deployment.pnlPct >= 0.0) neonMint else crimsonCoral,
                    Modifier.weight(1f)
                )
                // The USD equivalent appears only when solPriceUsd exceeds 1.0; a price of 0 or
                // anything up to 1 shows "Dev Banked" instead. Example: 2.5 SOL at 150 gives
                // formatCompactUsd(375.0).
                BotKpiChip(
                    "Realized",
                    formatSolPrice(deployment.realizedSol),
                    if (solPriceUsd > 1.0) formatCompactUsd(deployment.realizedSol * solPriceUsd) else "Dev Banked",
                    electricCyan,
                    Modifier.weight(1f)
                )
                // The title carries the configured moonbag percentage. The sub-line reads LOCKED
                // once the moonbag is locked and ARMED before that.
                BotKpiChip(
                    "Moonbag ${cfg.moonbagPct}%",
                    formatSolPrice(deployment.moonbagValueSol),
                    if (deployment.moonbagLocked) "LOCKED" else "ARMED",
                    violetPulse,
                    Modifier.weight(1f)
                )
            }

            // The chart gets take-profit levels derived from entry and the gain percentages. Entry
            // 50,000 with tp1GainPct 100 and tp2GainPct 300 gives 100,000 and 200,000. Its
            // modifier applies the background before the padding, so the surface fills the 126dp
            // box and the curve is drawn 6dp inside it.
            Spacer(Modifier.height(10.dp))

            // Market cap history with the entry and take-profit levels
            BotBondingCurveCanvas(
                deployment.marketCapHistoryUsd,
                deployment.entryMarketCapUsd,
                deployment.entryMarketCapUsd * (1.0 + cfg.tp1GainPct / 100.0),
                deployment.entryMarketCapUsd * (1.0 + cfg.tp2GainPct / 100.0),
                accent,
                Modifier
                    .fillMaxWidth()
                    .height(126.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(slateSurfaceElevated)
                    .padding(6.dp)
                    .testTag("bot_mc_chart_canvas")
            )

            Spacer(Modifier.height(10.dp))

            // Take profit ladder state
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The four pills take weight(1f) each for equal quarters. Gain percents are
                // truncated with toInt, so 49.9 shows as +49%, while sell percentages print as
                // given.
                LadderStepPill(
                    "TP1 +${cfg.tp1GainPct.toInt()}%",
                    "Sell ${cfg.tp1SellPct}%",
                    deployment.tp1Triggered,
                    neonMint,
                    Modifier.weight(1f)
                )
                LadderStepPill(
                    "TP2 +${cfg.tp2GainPct.toInt()}%",
                    "Sell ${cfg.tp2SellPct}%",
                    deployment.tp2Triggered,
                    electricCyan,
                    Modifier.weight(1f)
                )
                LadderStepPill(
                    "TP3 +${cfg.tp3GainPct.toInt()}%",
                    "Sell ${cfg.tp3SellPct}%",
                    deployment.tp3Triggered,
                    solarAmber,
                    Modifier.weight(1f)
                )
                // The BAG pill counts as hit once the moonbag is locked, reading Riding, and reads
                // Hold before that.
                LadderStepPill(
                    "BAG ${cfg.moonbagPct}%",
                    if (deployment.moonbagLocked) "Riding" else "Hold",
                    deployment.moonbagLocked,
                    violetPulse,
                    Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(12.dp))

            // Launch package actions
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = slateSurfaceElevated,
                border = BorderStroke(1.dp, slateBorder)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Regen Logo and Keys & Seed each take half the row and only forward to
                        // their callbacks.
                        OutlinedButton(onClick = onRegenLogo, modifier = Modifier.weight(1f)) {
                            Text("Regen Logo", style = MaterialTheme.typography.labelSmall)
                        }
                        OutlinedButton(onClick = onOpenKeysAndSeed, modifier = Modifier.weight(1f)) {
                            Text("Keys & Seed", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            // The Pump and Dip buttons below appear only in SIMULATION_CURVE mode while the
            // position is open. Other modes, or a closed position, show no simulation controls.
            Spacer(Modifier.height(10.dp))

            // Action buttons array
            if (deployment.mode == BotExecutionMode.SIMULATION_CURVE && !deployment.isPositionClosed) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Pump and Dip split the row evenly, and their test tags let UI tests tap them
                    // directly.
                    OutlinedButton(
                        onClick = onSimulatePump,
                        modifier = Modifier.weight(1f).height(48.dp).testTag("bot_sim_pump"),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, neonMint.copy(alpha = 0.75f))
                    ) {
                        Icon(Icons.Rounded.Rocket, null, tint = neonMint, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Pump", style = MaterialTheme.typography.labelSmall, color = neonMint)
                    }
                    OutlinedButton(
                        onClick = onSimulateDip,
                        modifier = Modifier.weight(1f).height(48.dp).testTag("bot_sim_dip"),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, crimsonCoral.copy(alpha = 0.75f))
                    ) {
                        Icon(Icons.Rounded.TrendingDown, null, tint = crimsonCoral, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Dip Sim", style = MaterialTheme.typography.labelSmall, color = crimsonCoral)
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // This row is always laid out. Once the position is closed it has no children, so it
            // takes no height.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (!deployment.isPositionClosed) {
                    // Pause has no weight, so it takes its content width, and the two weighted
                    // buttons share the rest in a 1.25 to 1 ratio. Icon and label flip with
                    // isAutoTradingPaused: a play icon and Resume while paused, Pause otherwise.
                    OutlinedButton(
                        onClick = onTogglePause,
                        modifier = Modifier.height(48.dp),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, slateBorder)
                    ) {
                        Icon(
                            if (deployment.isAutoTradingPaused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
                            null,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            if (deployment.isAutoTradingPaused) "Resume" else "Pause",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }

                    // This has the longest label in the row, so it is held to one line with an
                    // ellipsis when the width is tight.
                    Button(
                        onClick = onSellToMoonbag,
                        modifier = Modifier.weight(1.25f).height(48.dp).testTag("bot_bank_keep_moonbag"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = violetPulse, contentColor = obsidianBg)
                    ) {
                        Icon(Icons.Rounded.AccountBalanceWallet, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Bank & Keep Moonbag",
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Close All forwards straight to onCloseAll. The crimson fill sets it apart
                    // from the violet bank button beside it.
                    Button(
                        onClick = onCloseAll,
                        modifier = Modifier.weight(1f).height(48.dp).testTag("bot_sell_all"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = crimsonCoral, contentColor = obsidianBg)
                    ) {
                        Icon(Icons.Rounded.Stop, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Close All", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold))
                    }
                }
            }

            // Latest execution log entries
            if (deployment.logs.isNotEmpty()) {
                // The divider and tape header appear only when at least one log entry exists.
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = slateBorder)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Terminal, null, modifier = Modifier.size(14.dp), tint = electricCyan)
                    Spacer(Modifier.width(6.dp))
                    Text("BOT EXECUTION TAPE", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold), color = electricCyan)
                }
                Spacer(Modifier.height(4.dp))
                // Only the first five entries in list order are shown. Whether those are the
                // newest depends on how the caller orders the logs.
                deployment.logs.take(5).forEach { logItem ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // Failed entries are coral. The text takes weight(1f) so the SOL delta
                        // stays pinned at the right.
                        Text(
                            text = "[${logItem.stage}] ${logItem.detail}",
                            style = MaterialTheme.typography.labelSmall,
                            color = if (logItem.isSuccess) textSecondary else crimsonCoral,
                            modifier = Modifier.weight(1f)
                        )
                        // A zero delta prints nothing. A positive delta gets an explicit "+" and a
                        // negative one keeps the minus from formatting, so 0.25 shows "+0.250◎" in
                        // mint and -0.1 shows "-0.100◎" in amber. A tiny positive value such as
                        // 0.0004 still prints "+0.000◎".
                        if (logItem.solDelta != 0.0) {
                            val sign = if (logItem.solDelta > 0) "+" else ""
                            Text(
                                text = "$sign${"%.3f".format(Locale.US, logItem.solDelta)}◎",
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily),
                                color = if (logItem.solDelta > 0) neonMint else solarAmber
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * What [TradeBotDeploymentCard] shows for one deployed trade bot: its mode, stop loss and trade
 * size, the take-profit and dump ladder with which steps were hit, the market-cap history and the
 * total profit.
 */
data class TradeBotState(
    val mode: String,
    val status: TradeBotStatus,
    val stopLoss: TradeBotStopLoss,
    val entryMarketCap: Double,
    val takeProfit1Mc: Double,
    val takeProfit2Mc: Double,
    val dump1Mc: Double,
    val sellAtTp1: Int,
    val runnerSellPct: Int,
    val tp1Hit: Boolean,
    val tp2Hit: Boolean,
    val dump1Hit: Boolean,
    val mcHistory: List<Double>,
    val profitPercent: Double
)

/** The trade bot's stop loss in percent, its short label, and the trade size in SOL. */
data class TradeBotStopLoss(
    val slPercent: Double,
    val slCompactLabel: String,
    val tradeAmountSol: Double
)

/** Whether the trade bot is still live or was stopped by its stop loss. */
enum class TradeBotStatus { LIVE, SL_HIT }

/** One line on the bot's progress along its ladder, naming the drop as [dropLabel]. */
private fun miniBotStatus(state: TradeBotState, dropLabel: String): String = when {
    // Checks run top to bottom and the first match wins. A stop-loss hit overrides every ladder
    // flag, and a dump overrides TP2 and TP1, so tp1Hit and dump1Hit together give the dump
    // message. The stop-loss percent is truncated with toInt and shown with a leading minus.
    state.status == TradeBotStatus.SL_HIT -> "Stop loss hit at -${state.stopLoss.slPercent.toInt()}% • bot stopped"
    // The drop is named by dropLabel, so a SNIPER bot reads "Dev Dump detected", followed by the
    // runner share sold and the dump1Mc level.
    state.dump1Hit -> "$dropLabel detected • sold ${state.runnerSellPct}% at ${formatMarketCap(state.dump1Mc)}"
    state.tp2Hit -> "TP2 hit at ${formatMarketCap(state.takeProfit2Mc)} • remaining position sold"
    // After TP1 alone, the line names the TP2 market cap the rest of the position rides toward.
    state.tp1Hit -> "TP1 hit • sold ${state.sellAtTp1}%, riding to ${formatMarketCap(state.takeProfit2Mc)}"
    else -> "Live • watching for TP1 at ${formatMarketCap(state.takeProfit1Mc)}"
}

/** One column of the card's stats row: a muted label over a value in [color]. */
@Composable
private fun StatPill(label: String, value: String, color: Color) {
    // Both texts are centred in the column. The value is bold monospace on one line without an
    // ellipsis.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = textSecondary, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(2.dp))
        Text(
            value,
            color = color,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily),
            maxLines = 1
        )
    }
}

/** A label at the left and its value at the right, in [valueColor], bold when [isBold]. */
@Composable
private fun SummaryRow(label: String, value: String, valueColor: Color, isBold: Boolean = false) {
    // SpaceBetween pushes the label to the left edge and the value to the right. The value uses
    // the monospace family so its digits keep a fixed width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        Text(
            value,
            color = valueColor,
            style = MaterialTheme.typography.bodySmall.copy(
                fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal,
                fontFamily = monoFontFamily
            )
        )
    }
}
