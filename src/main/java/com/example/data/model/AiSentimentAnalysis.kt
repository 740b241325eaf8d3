package com.example.data.model

/**
 * Structured AI evaluation for a token.
 */
data class AiSentimentAnalysis(
    val tokenKey: String,
    val symbol: String,
    val sentimentScore: Int,
    val sentimentLabel: String,
    val gemGrade: String,
    val millionCapPotential: String,
    val catalystSummary: String,
    val socialMomentumNote: String,
    val riskFlags: List<String>,
    val hypeKeywords: List<String>,
    val freshUncreatedAngle: String = ""
)
