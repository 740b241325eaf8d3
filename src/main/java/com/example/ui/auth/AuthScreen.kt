package com.example.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.NeonMint

// ============================================================================
// Shared auth-screen visuals — Emblem and terminal label
// ============================================================================

/** Shared auth-screen emblem (img_gem_scanner), cropped to a circle. */
@Composable
private fun AuthScreenEmblem() {
    // Fills whatever size the caller gives it, so the caller sets the circle's diameter. Crop
    // scales the image to cover those bounds so no empty space shows inside the circle.
    Image(
        painter = painterResource(id = R.drawable.img_gem_scanner),
        contentDescription = stringResource(id = R.string.cd_moonpulse_emblem),
        modifier = Modifier
            .fillMaxSize()
            .clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}

/** Shared auth-screen terminal label chip: "REAL-TIME DEX & SENTIMENT TERMINAL". */
@Composable
private fun AuthScreenTerminalLabel() {
    // This padding is inside the row and gives the chip its inner spacing around the icon and
    // text.
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Null description marks the icon as decorative, so screen readers announce only the text
        // label beside it.
        Icon(
            imageVector = Icons.Rounded.Bolt,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = NeonMint
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "REAL-TIME DEX & SENTIMENT TERMINAL",
            color = NeonMint,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
