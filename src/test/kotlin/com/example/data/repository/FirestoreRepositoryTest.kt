/*
 * Exercises FirestoreRepository's watchlist for a user signed in with a Google credential.
 * observeWatchlist is collected into a channel while tokens are added and removed, and the effect
 * of each write is read from the next emission. A second test checks that a write while signed out
 * fails with a fixed message.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.RiskTier
import com.example.data.model.WatchlistToken
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirestoreRepositoryTest {
    private val auth = FirebaseAuth.getInstance()

    private fun token(symbol: String, address: String) = MemecoinMarketItem(
        "solana_$address", "solana", address, "pair_$address", "raydium", "", symbol, "$symbol Coin", null, null,
        0.0012, 1.0, 2.0, 3.0, 4.0, 10.0, 20.0, 30.0, 5, 4, 50, 40,
        25_000.0, 120_000.0, 120_000.0, 0L, false, 0, emptyList(),
        0.55, 10, 20, false, RiskTier.HEALTHY
    )

    /**
     * Signing out after each test keeps a session from one test from reaching the next through the
     * shared FirebaseAuth instance.
     */
    @After
    fun signOut() = auth.signOut()

    @Test
    fun watchlistEmitsBothAddedTokensThenOneAfterRemoval() = runBlocking {
        val uid = auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token-a", null)).await().user!!.uid
        val repo = FirestoreRepository(RuntimeEnvironment.getApplication())
        // An unlimited channel never suspends the collector, so no emission is lost while the test
        // is busy writing.
        val emissions = Channel<List<WatchlistToken>>(Channel.UNLIMITED)
        val collector = launch { repo.observeWatchlist(uid).collect { emissions.send(it) } }
        // The timeout turns a missing emission into a failure instead of a hang.
        suspend fun next() = withTimeout(5_000) { emissions.receive() }

        assertEquals(emptyList<WatchlistToken>(), next())
        val idA = repo.addToWatchlist(token("FROG", "Frog111"), alertSpikePct = 20.0).getOrThrow()
        val idB = repo.addToWatchlist(token("LUNA", "Luna222")).getOrThrow()
        // The emission after the first add is skipped. The test expects exactly one emission
        // between the empty list and the list that holds both tokens.
        next()
        val both = next()
        assertEquals(setOf(idA, idB), both.map { it.id }.toSet())
        assertEquals(20.0, both.first { it.id == idA }.alertSpikePct, 0.0)

        repo.removeFromWatchlist(idA).getOrThrow()
        assertEquals(listOf("LUNA"), next().map { it.symbol })
        // runBlocking waits for its child coroutines, so the test could not return until the
        // collector is cancelled.
        collector.cancel()
    }

    @Test
    fun writeWhileSignedOutThrowsIllegalState() {
        auth.signOut()
        val repo = FirestoreRepository(RuntimeEnvironment.getApplication())
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { repo.addToWatchlist(token("FROG", "Frog111")) }
        }
        assertEquals("User must be signed in with Google before accessing Firestore.", error.message)
    }
}
