package com.example.ui.screens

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

    // Break-even counts as up, so zero net profit shows mint rather than coral.
    val isUp = deployment.netProfitSol >= 0.0
    // The moonbag phase takes precedence over profit, so a riding moonbag shows violet even at a
    // loss.
    val accentColor = when {
        deployment.phase == BotLifecyclePhase.MOONBAG_RIDING -> VioletPulse
        isUp -> NeonMint
        else -> CrimsonCoral
    }

    // The test tag drops one leading "$" from the ticker and lowercases it, so "$PEPE" gives
    // "bot_deployment_card_pepe". The border uses the accent color at 78% alpha.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("bot_deployment_card_${pkg.ticker.removePrefix("$").lowercase()}"),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = SlateSurface),
        border = BorderStroke(1.2.dp, accentColor.copy(alpha = 0.78f))
    ) {

    }
}
