/*
 * Returns the fusion model's text reply to a prompt, or an empty string when the reply has none.
 */
package com.example.data.repository

suspend fun AiRepository.generateCouncilFusedText(prompt: String): String {
    val model = externalCouncilFusionModel
    val response = model.generateContent(prompt)
    return response.text ?: ""
}
