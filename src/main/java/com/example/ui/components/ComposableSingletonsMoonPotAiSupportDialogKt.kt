/*
 * Holds the fixed pieces of the AI support dialog as reusable composable lambdas: a header label,
 * an empty slot, a close icon, an input placeholder and the ask-button content. Each lambda is
 * created once in the object, so any dialog that passes them as slot arguments reuses the same
 * instances.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.electricCyan

// Shared contents for the AI support dialog.
object ComposableSingletonsMoonPotAiSupportDialogKt {

    /**
     * Places the icon and text 5 dp apart and centres them vertically, inside 10 dp horizontal and
     * 6 dp vertical padding.
     */
    internal val aiSupportLabel: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Rounded.SmartToy,
                contentDescription = "AI Support",
                modifier = Modifier.size(16.dp),
                tint = electricCyan
            )
            Text(
                "AI SUPPORT",
                color = electricCyan,
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }

    /**
     * Draws nothing, for a composable slot that has to be filled but should stay blank.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Sets no size or padding, so Icon's default size applies. Its tint is the same grey as the
     * placeholder text.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = "Close",
            tint = Color(0xFF94A3B8)
        )
    }

    internal val askPlaceholder: @Composable () -> Unit = {
        Text(
            "Ask anything...",
            color = Color(0xFF94A3B8),
            fontSize = 11.sp
        )
    }

    /**
     * Takes a RowScope receiver, which is the scope a Material button gives its content, so it can
     * be passed straight in as button content. It sets no colour, so the text uses the button's
     * content colour.
     */
    internal val askButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "ASK",
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
