/*
 * Renders compact token visuals from plain values: a circular avatar, two tinted pills and a
 * proportional buy/sell bar. Only the avatar holds state. It keeps the decoded bitmap for the
 * current URL and switches from letters to the image once a background download succeeds. The
 * pills and the bar work out everything from their arguments on each recomposition. Each pill uses
 * one colour three ways: a translucent fill, a stronger border and full-strength text.
 */
package com.example.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.crimsonCoral
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateSurfaceElevated
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

// Small shared pieces of the token screens: avatar, score badge, change pill and order-flow bar.

/**
 * Round token avatar: the token's icon when [iconUrl] loads, else the first letters of the symbol.
 */
@Composable
fun TokenAvatar(symbol: String, iconUrl: String?, size: Dp) {
    // Keyed on iconUrl, so a new URL resets the bitmap to null and the letters show again until
    // the new icon arrives. The same URL keeps the loaded image across recompositions.
    var icon by remember(iconUrl) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts when iconUrl changes, which cancels any download still running for the old URL. A
    // null or blank URL skips the fetch and leaves the letter fallback. A failed fetch also
    // returns null, so the letters stay.
    LaunchedEffect(iconUrl) {
        if (!iconUrl.isNullOrBlank()) icon = loadIcon(iconUrl)
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(slateSurfaceElevated)
            .border(1.dp, slateBorder, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Copied into a local so the null check smart-casts it, which a delegated state property
        // does not allow.
        val bitmap = icon
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "$symbol icon",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Drops a leading dollar sign, keeps up to two characters and upper-cases them, e.g.
            // "$pepe" gives "PE"; an empty symbol shows "?". The font scales with the avatar: size
            // 40.dp gives 40 × 0.36 = 14.4sp.
            Text(
                text = symbol.removePrefix("$").take(2).uppercase(Locale.US).ifEmpty { "?" },
                color = electricCyan,
                fontSize = (size.value * 0.36f).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = monoFontFamily
            )
        }
    }
}

/**
 * Runs the blocking HTTP read on the IO dispatcher. runCatching turns any thrown error into null,
 * such as a malformed URL, a timeout, a read failure or a connection that is not HTTP.
 * decodeByteArray also yields null for bytes that are not an image.
 */
private suspend fun loadIcon(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Connecting and each read give up after 5 seconds, so a stalled host cannot keep the
        // avatar waiting indefinitely.
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        try {
            val bytes = conn.inputStream.use { it.readBytes() }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } finally {
            // Runs whether decoding succeeds or throws, so the connection is released before
            // runCatching handles the error.
            conn.disconnect()
        }
    }.getOrNull()
}

/** Pill with a label and a 0–100 score, e.g. "SPIKE 72", tinted with [color]. */
@Composable
fun ScoreBadge(label: String, score: Int, color: Color) {
    // Fill at 15% alpha and border at 55% of the same colour, so the full-strength text stands out
    // against both.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.15f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.55f))
    ) {
        Text(
            text = "$label $score",
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}

/** Price-change pill for one window, e.g. "1h +4.20%": mint for zero or up, coral for down. */
@Composable
fun DeltaPill(label: String, changePct: Double) {
    val color = if (changePct >= 0.0) neonMint else crimsonCoral
    // A little fainter than ScoreBadge: 12% fill and 45% border alpha.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.45f))
    ) {
        Text(
            text = "$label ${formatPct(changePct)}",
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontFamily = monoFontFamily),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}

/**
 * Buy/sell split of the last hour's transactions as a two-colour bar with the counts. With no
 * transactions the bar is split evenly.
 */
@Composable
fun OrderFlowBar(buys1h: Int, sells1h: Int) {
    val total = buys1h + sells1h
    // Share of buys in the range 0 to 1; e.g. 30 buys and 10 sells give 0.75. A total of zero
    // falls back to 0.5 rather than dividing by zero.
    val buyShare = if (total > 0) buys1h.toFloat() / total else 0.5f
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                text = "Buys $buys1h (${(buyShare * 100).toInt()}%)",
                color = neonMint,
                style = MaterialTheme.typography.labelSmall
            )
            // The sell percent is 100 minus the truncated buy percent, so the two labels always
            // sum to 100. For 2 buys of 3, the buy share 66.67 truncates to 66 and sells show 34,
            // not 33.
            Text(
                text = "Sells $sells1h (${100 - (buyShare * 100).toInt()}%)",
                color = crimsonCoral,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
        ) {
            // A segment is added only when its weight is positive, because Compose rejects a
            // weight of zero. With all buys or all sells, a single segment fills the bar.
            if (buyShare > 0f) {
                // Weights split the width in proportion: 0.75 against 0.25 divides the 6dp bar
                // three to one.
                Box(Modifier.weight(buyShare).fillMaxHeight().background(neonMint))
            }
            if (buyShare < 1f) {
                Box(Modifier.weight(1f - buyShare).fillMaxHeight().background(crimsonCoral))
            }
        }
    }
}
