/*
 * Holds the composable UI pieces for a perps wallet card, kept as private lambda values that are
 * each built once when the object first initializes. The header row, the wallet icon, the
 * copy-address icon and the external-link icon take no receiver. The five action-button contents
 * use a RowScope receiver, so they must be placed inside a Row-scoped content slot. Each public
 * getter hands back the same stored instance on every read.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.electricCyan
import com.example.ui.theme.monoFontFamily
import com.example.ui.theme.neonMint
import com.example.ui.theme.solarAmber
import com.example.ui.theme.textSecondary
import com.example.ui.theme.violetPulse

/** Lambda cache for [SolPerpsWalletComponents] file-private composable wrappers. */
internal object ComposableSingletonsSolPerpsWalletComponentsKt {

    /** Header row lambda. */
    private val lambda1111005796: @Composable () -> Unit = {
        // ── Header: title + badge ───────────────────────────────────
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The inner row keeps the shield icon and the title 6dp apart as one unit. The outer
            // row's SpaceBetween then pushes the "AES-256" label to the far end.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The content description is set so that accessibility services announce the icon.
                // A 15dp glyph keeps it close to the height of the labelSmall title beside it.
                Icon(
                    imageVector = Icons.Rounded.VerifiedUser,
                    contentDescription = "Isolated Perps Vault",
                    modifier = Modifier.size(15.dp),
                    tint = neonMint,
                )
                // The single line with ellipsis makes a long title end in "…" instead of wrapping,
                // so the header stays one text line tall.
                Text(
                    text = "PERPS-ONLY ISOLATED WALLET • NOT SHARED",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.ExtraBold,
                    ),
                    color = neonMint,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // This label comes last in the outer row, so SpaceBetween aligns it to the trailing
            // edge. The monospace family sets it apart from the title's text style.
            Text(
                text = "AES-256",
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = monoFontFamily,
                ),
                color = electricCyan,
            )
        }
    }

    /** Wallet icon. */
    private val lambda1884907436: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.AccountBalanceWallet,
            contentDescription = "SOL Perps Vault Wallet",
            modifier = Modifier
                .padding(9.dp)
                .size(22.dp),
            tint = solarAmber,
        )
    }

    /** Copy address icon. */
    private val _lambda_2138571101: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ContentCopy,
            contentDescription = "Copy Perps SOL wallet address",
            modifier = Modifier.size(14.dp),
            tint = textSecondary,
        )
    }

    /** External link icon. */
    private val _lambda_910072870: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
            contentDescription = "Verify Perps wallet on Solscan",
            modifier = Modifier.size(14.dp),
            tint = electricCyan,
        )
    }

    /** Action button — Receive. */
    private val _lambda_91795625: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = neonMint,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Receive",
            style = MaterialTheme.typography.labelMedium,
            color = neonMint,
            maxLines = 1,
        )
    }

    /** Action button — Send. */
    private val _lambda_1621501874: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.Send,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = electricCyan,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Send SOL",
            style = MaterialTheme.typography.labelMedium,
            color = electricCyan,
            maxLines = 1,
        )
    }

    /** Action button — Seed & Keys. */
    private val _lambda_183449009: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Security,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = violetPulse,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Seed & Keys",
            style = MaterialTheme.typography.labelMedium,
            color = violetPulse,
            maxLines = 1,
        )
    }

    /** Action button — Import. */
    private val lambda1371842392: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Upload,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = electricCyan,
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "Import Perps SOL",
            style = MaterialTheme.typography.labelMedium,
            color = electricCyan,
            maxLines = 1,
        )
    }

    /** Action button — Export Keys. */
    private val _lambda_157863857: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = solarAmber,
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "Export Keys",
            style = MaterialTheme.typography.labelMedium,
            color = solarAmber,
            maxLines = 1,
        )
    }

    /**
     * JvmName fixes the JVM getter to the dollar-form name instead of the default derived from the
     * property name, so bytecode-level callers bind to that exact name. Each read returns the same
     * lambda instance, so callers that pass it as content don't allocate a new one on every
     * recomposition.
     */
    @get:JvmName("getLambda\$1111005796\$app")
    val lambda_1111005796App: @Composable () -> Unit get() = lambda1111005796

    /**
     * The modifier order is padding then size, so the 22dp glyph gets a 9dp inset on every side.
     * That gives a footprint of 9 + 22 + 9 = 40dp square.
     */
    @get:JvmName("getLambda\$1884907436\$app")
    val lambda_1884907436App: @Composable () -> Unit get() = lambda1884907436

    /**
     * The copy icon, 14dp in the secondary text tint, keeps a content description so it is
     * announced when focused.
     */
    @get:JvmName("getLambda\$_2138571101\$app")
    val lambda_2138571101App: @Composable () -> Unit get() = _lambda_2138571101
    /**
     * The AutoMirrored variant flips the external-link arrow horizontally in right-to-left
     * layouts. The other icon settings follow the copy icon: 14dp with a description.
     */
    @get:JvmName("getLambda\$_910072870\$app")
    val lambda_910072870App: @Composable () -> Unit get() = _lambda_910072870

    /**
     * The Receive content shares its layout with Send and Seed & Keys: a 16dp icon, a 4dp spacer,
     * then a one-line labelMedium text in the icon's tint. The icon's description is null, which
     * marks it decorative, so accessibility reads only the adjacent label.
     */
    @get:JvmName("getLambda\$_91795625\$app")
    val lambda_91795625App: @Composable RowScope.() -> Unit get() = _lambda_91795625
    /**
     * The Send arrow is AutoMirrored, so it points the other way in right-to-left layouts. Icon
     * and label share the electricCyan tint.
     */
    @get:JvmName("getLambda\$_1621501874\$app")
    val lambda_1621501874App: @Composable RowScope.() -> Unit get() = _lambda_1621501874
    /**
     * The Seed & Keys content uses the violetPulse tint for both icon and text, with the same 4dp
     * gap as Receive and Send.
     */
    @get:JvmName("getLambda\$_183449009\$app")
    val lambda_183449009App: @Composable RowScope.() -> Unit get() = _lambda_183449009
    /**
     * The Import content leaves a 5dp spacer between icon and label, where the first three action
     * contents leave 4dp.
     */
    @get:JvmName("getLambda\$1371842392\$app")
    val lambda1371842392App: @Composable RowScope.() -> Unit get() = lambda1371842392
    /**
     * Export Keys, the last of the five action contents, also uses a 5dp spacer, with the
     * solarAmber tint for icon and text.
     */
    @get:JvmName("getLambda\$_157863857\$app")
    val lambda_157863857App: @Composable RowScope.() -> Unit get() = _lambda_157863857
}
