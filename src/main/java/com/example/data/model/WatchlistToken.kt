package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Firestore document model for a user-saved token.
 */
@IgnoreExtraProperties
data class WatchlistToken(
    @DocumentId val id: String = "",
    val userId: String = "",
    val chainId: String = "",
    val tokenAddress: String = "",
    val pairAddress: String = "",
    val symbol: String = "",
    val name: String = "",
    val iconUrl: String? = null,
    /** Spike alert threshold in percent. Defaults to 15 %. */
    val alertSpikePct: Double = 15.0,
    /** Optional explicit USD target price. */
    val targetPriceUsd: Double? = null,
    /** Last known USD price. */
    val lastKnownPriceUsd: Double = 0.0,
    val notes: String? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
)
