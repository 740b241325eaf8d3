package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Represents a viral ticker concept idea.
 */
@IgnoreExtraProperties
data class TickerIdea(
    @DocumentId val id: String = "",
    val userId: String = "",
    val ticker: String = "",
    val name: String = "",
    val chainSuggestion: String = "Solana",
    val viralScore: Int = 0,
    val newsCatalyst: String = "",
    val memeHook: String = "",
    val launchPlaybook: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
