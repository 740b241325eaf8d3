/*
 * Checks that AiRepository.generateTrendingTickers turns one social pulse post and a topic into
 * ticker ideas that come from the structured answer and not from the built-in fallback concepts.
 * The suspend call runs inside runBlocking under Robolectric, and then every returned idea is
 * inspected.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiRepositoryTest {
    @Test
    fun trendingTickersParseTheSchemaAnswer() = runBlocking {
        val pulse = listOf(
            SocialPulseItem("p1", "Reddit", "Lunar frogs storm the charts", "", "", 900, 120, 0L, false, CtRegion.GLOBAL)
        )
        // getOrThrow makes a failed Result fail the test with its own exception, so a failure
        // cannot pass as an empty list.
        val ideas = AiRepository().generateTrendingTickers(pulse, emptyList(), "lunar frogs", CtRegion.GLOBAL, emptySet()).getOrThrow()

        // The stand-in answers the schema's five ideas; the "0 to 100" score comes back as 50, which
        // the built-in fallback concepts (94, 92, ...) never use.
        assertTrue(ideas.isNotEmpty() && ideas.size <= 5)
        ideas.forEach { idea ->
            assertEquals(50, idea.viralScore)
            assertTrue(idea.ticker, idea.ticker.startsWith("$") && idea.ticker.length > 1)
            assertEquals("Solana", idea.chainSuggestion)
        }
    }
}
