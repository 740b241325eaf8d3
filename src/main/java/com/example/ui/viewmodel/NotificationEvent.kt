/*
 * Carries one notification's id, title and body; category defaults from isTradeAlert, giving
 * DAY_TRADER when true and RADAR otherwise.
 */
package com.example.ui.viewmodel

data class NotificationEvent(
    val id: Int,
    val title: String,
    val body: String,
    val isTradeAlert: Boolean = false,
    val category: com.example.core.NotificationHelper.AlertCategory = 
        if (isTradeAlert) com.example.core.NotificationHelper.AlertCategory.DAY_TRADER else com.example.core.NotificationHelper.AlertCategory.RADAR
)
