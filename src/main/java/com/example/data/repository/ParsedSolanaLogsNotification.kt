/*
 * Keeps the subscription id, signature and error flag from one Solana logs notification.
 */
package com.example.data.repository

data class ParsedSolanaLogsNotification(
    val subscriptionId: Long,
    val signature: String,
    val hasError: Boolean
)
