/*
 * Background alert settings: three on/off switches and a watched-token list; anyAlertsEnabled is
 * true if any switch is on.
 */
package com.example.widget

data class BackgroundAlertConfig(
    val liveAlertsEnabled: Boolean = true,
    val dayTraderAlertsEnabled: Boolean = true,
    val devBotAlertsEnabled: Boolean = true,
    val watchedTokens: List<BackgroundWatchedToken> = emptyList()
) {
    val anyAlertsEnabled: Boolean get() = liveAlertsEnabled || dayTraderAlertsEnabled || devBotAlertsEnabled
}
