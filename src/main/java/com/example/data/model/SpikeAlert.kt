/*
 * Describes a user's alert about one token on one chain, mapped to and from a Firestore document;
 * every property has a default, so Firestore can build it without arguments and fill the id and
 * timestamps itself.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Fields in a stored document that have no matching property are ignored on read.
 */
@IgnoreExtraProperties
data class SpikeAlert(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val chainId: String = "",
    val tokenAddress: String = "",
    val symbol: String = "",
    val name: String = "",
    val alertType: String = ALERT_TYPE_SPIKE,
    val changePct: Double = 0.0,
    val priceUsd: Double = 0.0,
    val message: String = "",
    val acknowledged: Boolean = false,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /**
     * alertType holds one of these strings and defaults to the spike type.
     */
    companion object {
        const val ALERT_TYPE_SPIKE = "SPIKE"
        const val ALERT_TYPE_NEW_LAUNCH = "NEW_LAUNCH"
        const val ALERT_TYPE_GEM_SIGNAL = "GEM_SIGNAL"
    }
}
