/*
 * Holds three ready-made icon lambdas for the chart's pan and zoom buttons. Each one draws a
 * Material rounded icon at 18 dp, tinted electricCyan. Because they are fields of an object, every
 * caller that passes one as button content gets the same lambda instance rather than a newly built
 * one.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.electricCyan

// Shared icon contents for the chart control buttons.
object ComposableSingletonsFormattingUtilsKt {

    /**
     * Comes from the auto-mirrored icon set, so it flips in right-to-left layouts. Padding comes
     * before size, so 4 dp surrounds the 18 dp icon, giving a 26 dp box.
     */
    internal val panOlderIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
            contentDescription = "Pan chart older",
            modifier = Modifier.padding(4.dp).size(18.dp),
            tint = electricCyan
        )
    }

    /**
     * Same as panOlderIcon, but it points the other way.
     */
    internal val panNewerIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = "Pan chart newer",
            modifier = Modifier.padding(4.dp).size(18.dp),
            tint = electricCyan
        )
    }

    /**
     * Uses 5 dp padding instead of 4, so this icon's box is 28 dp rather than the pan icons' 26
     * dp.
     */
    internal val zoomInIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.ZoomIn,
            contentDescription = "Zoom in chart",
            modifier = Modifier.padding(5.dp).size(18.dp),
            tint = electricCyan
        )
    }
}
