package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Rocket
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.TrendingDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.ActiveBotDeployment
import com.example.data.model.BotExecutionMode
import com.example.data.model.BotLaunchPackage
import com.example.data.model.BotStrategyConfig
import com.example.ui.components.formatCompactUsd
import com.example.ui.components.formatPct
import com.example.ui.components.formatSolPrice
import com.example.ui.theme.crimsonCoral
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.moonFluidCardBrush
import com.example.ui.theme.neonMint
import com.example.ui.theme.obsidianBg
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateSurfaceElevated
import com.example.ui.theme.solarAmber
import com.example.ui.theme.textSecondary
import com.example.ui.theme.violetPulse
import java.util.Locale
import kotlin.collections.take
import kotlin.text.take
import kotlin.text.takeLast
import kotlin.text.removePrefix

/**
 * Renders one bot deployment from the package, the live deployment state and the strategy config.
 * The card holds no state of its own, and every action goes out through a callback.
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
                    // Read once into a local so the null check below smart-casts the bitmap for
                    // Image.
                    val logoBitmap = pkg.logoBitmap
                    if (logoBitmap != null) {
                        // Crop fills the whole 60dp square, and the rounded clip on the Box trims
                        // the corners.
                        Image(
                            bitmap = logoBitmap.asImageBitmap(),
                            contentDescription = "${pkg.ticker} generated coin logo",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = pkg.ticker.removePrefix("$").take(4),
                                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily),
                                color = solarAmber
                            )
                            // "NO ART" appears only when logoError is set. With no bitmap and no
                            // error, the placeholder reads "GEN".
                            Text(
                                if (pkg.logoError != null) "NO ART" else "GEN",
                                style = MaterialTheme.typography.labelSmall,
                                color = crimsonCoral
                            )
                        }
                    }
                }

                Spacer(Modifier.width(12.dp))
                // Weight takes the space left between the logo and the close button, so long names
                // ellipsize instead of pushing the button off the card.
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
                                    // Any mode besides these two falls through to the "ROUTER"
                                    // badge.
                                    BotExecutionMode.SIMULATION_CURVE -> "SIMULATION"
                                    BotExecutionMode.LIVE_JITO -> "LIVE JITO"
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
                    // The snipe segment is added only for a positive dev buy. Locale.US keeps a
                    // '.' decimal separator on every device, so 12.5 becomes "$12.50 Snipe • ".
                    val snipeLabel = if (cfg.devBuyUsd > 0) "$${"%.2f".format(Locale.US, cfg.devBuyUsd)} Snipe • " else ""
                    Text(
                        text = "${deployment.mode.badge} • ${pkg.platformName} • ${snipeLabel}CA ${deployment.mintAddress.take(6)}...${deployment.mintAddress.takeLast(4)}",
                        style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily),
                        color = electricCyan
                    )
                    // The deployer line is omitted entirely for an empty or whitespace-only
                    // address.
                    if (deployment.deployerAddress.isNotBlank()) {
                        Text(
                            text = "Unique Dev: ${deployment.deployerAddress.take(6)}...${deployment.deployerAddress.takeLast(6)}",
                            style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily),
                            color = neonMint
                        )
                    }
                }

                // minimumInteractiveComponentSize keeps the touch target at least 48dp even though
                // the icon is smaller.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.minimumInteractiveComponentSize()
                ) {
                    Icon(Icons.Rounded.Close, null)
                }
            }

            // The error banner shows only while no bitmap exists. A package that still has a
            // bitmap keeps its logo and hides any logoError.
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
                // A PnL of exactly zero counts as a gain and gets the mint color.
                BotKpiChip(
                    "Mkt Cap",
                    formatCompactUsd(deployment.currentMarketCapUsd),
                    formatPct(deployment.pnlPct),
                    if (deployment.pnlPct >= 0.0) neonMint else crimsonCoral,
                    Modifier.weight(1f)
                )
                // USD conversion is shown only when the SOL price is above 1.0, so a zero or unset
                // price never yields a bogus $0. For example, 2.5 SOL at 150 USD gives 375 USD.
                BotKpiChip(
                    "Realized",
                    formatSolPrice(deployment.realizedSol),
                    if (solPriceUsd > 1.0) formatCompactUsd(deployment.realizedSol * solPriceUsd) else "Dev Banked",
                    electricCyan,
                    Modifier.weight(1f)
                )
                BotKpiChip(
                    "Moonbag ${cfg.moonbagPct}%",
                    formatSolPrice(deployment.moonbagValueSol),
                    if (deployment.moonbagLocked) "LOCKED" else "ARMED",
                    violetPulse,
                    Modifier.weight(1f)
                )
            }

            // The chart's take-profit lines are the entry cap scaled by the gain percent. An entry
            // of 40,000 USD with tp1GainPct 50 draws 60,000, and tp2GainPct 150 draws 100,000. TP3
            // is not drawn.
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
                // toInt truncates the gain label, so 49.9 shows as "+49%". The sell percent is
                // printed as stored.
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
                // The moonbag pill lights up only once the moonbag is locked, mirroring the
                // LOCKED/ARMED chip above.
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
                        OutlinedButton(onClick = onRegenLogo, modifier = Modifier.weight(1f)) {
                            Text("Regen Logo", style = MaterialTheme.typography.labelSmall)
                        }
                        OutlinedButton(onClick = onOpenKeysAndSeed, modifier = Modifier.weight(1f)) {
                            Text("Keys & Seed", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Action buttons array
            if (deployment.mode == BotExecutionMode.SIMULATION_CURVE && !deployment.isPositionClosed) {
                // The Pump and Dip controls exist only for simulation mode and disappear once the
                // position is closed.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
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
                // This spacer sits inside the condition so that no gap is left when the simulation
                // row is hidden.
                Spacer(Modifier.height(8.dp))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A closed position leaves this row empty. Pause, bank and close are all
                // unavailable after closing.
                if (!deployment.isPositionClosed) {
                    // With no weight, this button takes its content width. The two buttons after
                    // it split the remaining width 1.25 to 1.
                    OutlinedButton(
                        onClick = onTogglePause,
                        modifier = Modifier.height(48.dp),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, slateBorder)
                    ) {
                        // The icon and label name the action a tap will perform, so a paused bot
                        // shows Play and "Resume".
                        Icon(
                            if (deployment.isPaused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
                            null,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            if (deployment.isPaused) "Resume" else "Pause",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }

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
                // The divider and header render only with at least one log entry, so an empty log
                // adds no trailing space.
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = slateBorder)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Terminal, null, modifier = Modifier.size(14.dp), tint = electricCyan)
                    Spacer(Modifier.width(6.dp))
                    Text("BOT EXECUTION TAPE", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold), color = electricCyan)
                }
                Spacer(Modifier.height(4.dp))
                // At most the first five entries in list order are shown. Fewer entries render as
                // they are.
                deployment.logs.take(5).forEach { logItem ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // Failed entries are colored crimson, and successful ones use the
                        // secondary text color.
                        Text(
                            text = "[${logItem.stage}] ${logItem.detail}",
                            style = MaterialTheme.typography.labelSmall,
                            color = if (logItem.isSuccess) textSecondary else crimsonCoral,
                            modifier = Modifier.weight(1f)
                        )
                        // The amount column is dropped for a zero delta, and the text then takes
                        // the full row width.
                        if (logItem.solDelta != 0.0) {
                            // Negative values already carry '-' from the formatter, so only '+' is
                            // added. A delta of 0.0123 shows "+0.012◎" and -0.5 shows "-0.500◎". A
                            // nonzero delta under 0.0005 rounds to "+0.000◎".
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
