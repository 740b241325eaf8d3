/*
 * Defines the app's five top-level destinations as enum constants. Each pairs a route string with
 * a display label and two icons, one for the selected state and one for the unselected state. The
 * order of the constants fixes their ordinal values and the order of entries.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ShowChart
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CandlestickChart
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Radar
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each route is distinct, so a route string matches at most one constant.
 */
enum class AppDestination(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    RADAR("radar", "Radar", Icons.Rounded.Radar, Icons.Outlined.Radar),
    BOT("trade_bot", "Trade Bot", Icons.Rounded.SmartToy, Icons.Outlined.SmartToy),
    /**
     * The unselected icon is auto-mirrored, so it flips in right-to-left layouts, and its shape
     * differs from the selected candlestick icon.
     */
    PERPS("sol_perps", "SOL Perps", Icons.Rounded.CandlestickChart, Icons.AutoMirrored.Rounded.ShowChart),
    STUDIO("ticker_studio", "Studio", Icons.Rounded.AutoAwesome, Icons.Outlined.AutoAwesome),
    VAULT("alerts_vault", "Vault", Icons.Rounded.NotificationsActive, Icons.Outlined.Notifications);
}
