/*
 * Records one engine's verdict: optional side, confidence percent, approval flag and summary.
 */
package com.example.data.model

data class PerpEngineVote(
    val engineName: String,
    val signal: PerpSide?,
    val confidencePct: Int,
    val approved: Boolean,
    val summary: String,
)
