package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.ActiveBotDeployment
import com.example.data.model.BotLaunchPackage
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateSurfaceElevated
import com.example.ui.theme.solarAmber
import com.example.ui.theme.textSecondary
import com.example.ui.theme.violetPulse

// Action buttons shown in the flow row of a deployed bot's card.
@Composable
internal fun FlowRowScope.DeploymentActionButtons(
    pkg: BotLaunchPackage,
    uriHandler: UriHandler,
    clipboard: ClipboardManager,
    onRegenLogo: () -> Unit,
    onOpenKeysAndSeed: () -> Unit
) {
    // A URI that no installed app can open is swallowed by runCatching, so the tap does nothing
    // instead of throwing out of the click handler.
    OutlinedButton(
        modifier = Modifier.height(38.dp),
        onClick = {
            runCatching { uriHandler.openUri(pkg.xComposeUrl) }
        },
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, electricCyan.copy(alpha = 0.7f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    ) {
        // The icon has no content description because the Text beside it already labels the button
        // for accessibility.
        Icon(Icons.Rounded.Share, contentDescription = null, modifier = Modifier.size(14.dp), tint = electricCyan)
        Spacer(Modifier.width(4.dp))
        Text("Post on X", color = electricCyan)
    }
    OutlinedButton(
        modifier = Modifier.height(38.dp),
        onClick = {
            val text = buildString {
                // The copied text is the launch post, a blank line, the thread reply, then "TG: "
                // and the Telegram link on its own line. For example, "A" + "\n\n" + "B" + "\nTG:
                // " + "t" gives four lines: A, an empty line, B, and "TG: t".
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
    // UI tests find this button through the "bot_keys_seed_button" test tag. Renaming the tag
    // breaks those lookups.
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

@Composable
private fun RowScope.PauseResumeIcon(deployment: ActiveBotDeployment) {
    // The icon shows the action a tap would take, so a paused bot shows Play and a running bot
    // shows Pause.
    Icon(
        imageVector = if (deployment.isAutoTradingPaused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
        contentDescription = "Pause or resume bot",
        modifier = Modifier.size(18.dp),
        tint = electricCyan
    )
}

@Composable
private fun BotKpiChip(
    label: String,
    value: String,
    sub: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    // The caller's modifier sizes the outer Surface. The padding stays inside the border.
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
            // The value is capped at one line and ends with an ellipsis, so a long number can't
            // make the chip taller.
            Text(
                value,
                color = accent,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The subtitle is also one line but uses the default clipping, so overflow is cut off
            // with no ellipsis.
            Text(
                sub,
                color = accent.copy(alpha = 0.85f),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
        }
    }
}
