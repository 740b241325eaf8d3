/*
 * Carries optional custom texts and one boolean flag for a bot launch, defaulting to empty or
 * false.
 */
package com.example.data.model

/**
 * Every parameter has a default, so callers can pass only the fields they set, by name.
 */
data class BotLaunchOverrides(
    val customTicker: String = "",
    val customName: String = "",
    val customDescription: String = "",
    val customXHandle: String = "",
    val customTelegramUrl: String = "",
    val customWebsiteUrl: String = "",
    val skipAiTextIfCustom: Boolean = false
) {
}
