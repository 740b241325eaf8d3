/*
 * Posts each emitted notification event as an alert notification via NotificationHelper.
 */
package com.example

import android.content.Context

import com.example.core.NotificationHelper
import com.example.ui.viewmodel.NotificationEvent

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationEventCollector(private val context: Context) : FlowCollector<NotificationEvent?> {
    override suspend fun emit(value: NotificationEvent?) {
        // Smart-casts value to non-null for the field reads below; a null emission throws here
        // instead.
        value as NotificationEvent
        NotificationHelper.postAlertNotification(
            context,
            value.id,
            value.title,
            value.body,
            value.isTradeAlert,
            value.category
        )
    }
}
