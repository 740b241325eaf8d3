package com.example.data.model

/**
 * Package: com.example.data.model
 * A social post or news item, tagged with its region.
 */
data class SocialPulseItem(
    val id: String,
    val source: String,
    val title: String,
    val snippet: String,
    val url: String,
    val engagementScore: Int,
    val commentCount: Int,
    val publishedEpochSec: Long,
    val isNews: Boolean,
    val region: CtRegion = CtRegion.GLOBAL
)
