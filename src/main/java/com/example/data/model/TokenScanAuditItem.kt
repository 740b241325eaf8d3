package com.example.data.model

/**
 Audit record of one scanned token, with its score, buy decision and the reason for it.
 */
data class TokenScanAuditItem(
    val id: String,
    val symbol: String,
    val name: String,
    val chainId: String,
    val contractAddress: String,
    val iconUrl: String? = null,
    val confluenceScore: Int,
    val isBought: Boolean,
    val reason: String,
    val rugPullShieldStatus: String,
    val liquidityLocked: Boolean,
    val timestampMs: Long = System.currentTimeMillis()
)
