package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.BookmarkAdded
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.AiSentimentAnalysis
import com.example.data.model.MemecoinMarketItem
import com.example.ui.theme.neonMint
import com.example.ui.theme.slateSurface

@Composable
fun AngleSection(
    ai: com.example.data.model.AiSentimentAnalysis
) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "UNCREATED NEXT-WAVE NARRATIVE ANGLE",
            color = neonMint,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = ai.freshUncreatedAngle,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
fun FlowRowScope.HypeKeywordTags(
    ai: com.example.data.model.AiSentimentAnalysis
) {
    // No keywords means no tags; each tag shows the keyword with a leading "#".
    ai.hypeKeywords.forEach { keyword ->
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = slateSurface,
            border = BorderStroke(1.dp, neonMint.copy(alpha = 0.5f))
        ) {
            Text(
                text = "#$keyword",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = neonMint,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// Slider callback: stores the new alert threshold.
fun onAlertThresholdChange(alertThreshold: MutableFloatState, value: Float) {
    alertThreshold.floatValue = value
}

// Adds the token to the watchlist with the current alert threshold.
fun addToWatchlist(onAddWatchlist: (Double) -> Unit, alertThreshold: MutableFloatState) {
    // Widening the Float adds binary noise, e.g. 0.1f arrives as 0.10000000149011612.
    onAddWatchlist(alertThreshold.floatValue.toDouble())
}

@Composable
fun RowScope.WatchAlertButtonContent(isWatchlisted: Boolean) {
    val icon = if (isWatchlisted) Icons.Rounded.BookmarkAdded else Icons.Rounded.BookmarkAdd
    // The icon has no description because the Text beside it already labels the button.
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (isWatchlisted) "Update Alert" else "Watch & Alert")
}

fun RowScope.openDexUrl(uriHandler: UriHandler, token: MemecoinMarketItem) {
    // Any exception from openUri, such as a URI no app can handle, is dropped so the sheet stays
    // open and nothing is shown to the user.
    runCatching { uriHandler.openUri(token.dexUrl) }
}

// Blacklists the token and closes the sheet.
fun blacklistToken(onBlacklistToken: (MemecoinMarketItem) -> Unit, token: MemecoinMarketItem, onDismiss: () -> Unit) {
    // The token is handed to the callback before the sheet is dismissed.
    onBlacklistToken(token)
    onDismiss()
}

@Composable
fun FlowRowScope.SocialLinks(token: MemecoinMarketItem, uriHandler: UriHandler) {
    // At most the first four links are shown; an empty list renders no buttons.
    token.socialLinks.take(4).forEach { url ->
        // Label each link by the site it points to.
        val label = when {
            // Matching is by substring anywhere in the URL and the first branch that matches wins,
            // so any link not naming these hosts is labelled "Website".
            url.contains("x.com") || url.contains("twitter.com") -> "X / Twitter"
            url.contains("t.me") -> "Telegram"
            else -> "Website"
        }
        OutlinedButton(
            onClick = { runCatching { uriHandler.openUri(url) } },
            modifier = Modifier.height(40.dp),
            shape = RoundedCornerShape(10.dp)
        ) {
            Text(text = label, style = MaterialTheme.typography.labelSmall)
        }
    }
}
