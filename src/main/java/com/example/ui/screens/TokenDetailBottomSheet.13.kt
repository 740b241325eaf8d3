package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.TokenNarrativeBrief
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.NeonMint
import com.example.ui.theme.SlateSurfaceElevated

// Token about-and-narrative card: picks an accent colour from the brief
// and draws the card with its narrative section inside.
@Composable
private fun TokenAboutAndNarrativeCard(
    brief: TokenNarrativeBrief,
    onOpenUrl: (String) -> Unit
) {
    // Pre-run briefs get NeonMint and all others ElectricCyan. This single value drives both the
    // border and the section content, so the two always match.
    val accentColor = if (brief.isPreRunSignal) {
        NeonMint
    } else {
        ElectricCyan
    }

    // The test tag lets UI tests locate this section. The border takes the accent at 65% alpha.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("token_detail_narrative_section"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SlateSurfaceElevated),
        border = BorderStroke(1.dp, accentColor.copy(alpha = 0.65f))
    ) {
        // The same accent is passed down so the inner content follows the border colour.
        TokenNarrativeSectionContent(
            brief = brief,
            accent = accentColor,
            onOpenUrl = onOpenUrl
        )
    }
}
