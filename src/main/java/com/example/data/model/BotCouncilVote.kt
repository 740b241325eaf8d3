/*
 * Holds one bot's approve-or-reject vote, confidence percentage and summary text.
 */
package com.example.data.model

data class BotCouncilVote(
  val botName: String,
  val approved: Boolean,
  val confidencePct: Int,
  val summary: String
)
