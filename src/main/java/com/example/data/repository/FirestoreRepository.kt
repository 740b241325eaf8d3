/*
 * Stores and reads a user's watchlist tokens, spike alerts, ticker ideas and paper trades in
 * Firestore, each in its own subcollection under users/{uid}. Write and delete methods get the uid
 * from Firebase Auth, build a document reference, clip strings and clamp numbers into a field map
 * with server timestamps, then await the task and wrap the outcome in a Result. Observe methods
 * take the uid as an argument and turn a snapshot listener into a Flow of mapped model lists.
 * Failures go to handleFirestoreError with the operation type and path, while coroutine
 * cancellation is rethrown. A user must be signed in before any write or delete, or requireUserId
 * throws before the request is built.
 */
package com.example.data.repository

import android.content.Context
import com.example.R
import com.example.core.OperationType
import com.example.core.handleFirestoreError
import com.example.data.model.GeneratedTickerConcept
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PaperTrade
import com.example.data.model.SpikeAlert
import com.example.data.model.TickerIdea
import com.example.data.model.WatchlistToken
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await

/**
 * Repository handling Firebase Firestore interactions.
 * Validates and truncates fields before writing and uses server timestamps.
 */
class FirestoreRepository(private val db: FirebaseFirestore) {
    /**
     * Read on every call rather than cached as a uid, so each operation and logStreamError's
     * ownership check see whoever is signed in at that moment.
     */
    private val auth = Firebase.auth

    /**
     * Opens the Firestore database whose id is held in a string resource; only that string is
     * read, and the context itself is not kept.
     */
    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id))
    )

    /**
     * Called outside each method's try block, so a signed-out caller gets this
     * IllegalStateException thrown directly instead of a Result.failure.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid
            ?: throw IllegalStateException("User must be signed in with Google before accessing Firestore.")
    }

    /**
     * Turns arbitrary text into a document id of at most 120 characters made only of letters,
     * digits, underscore and hyphen.
     */
    private fun sanitizeDocId(raw: String): String {
        // Each disallowed character becomes one underscore, so "solana_Ab.c/d" becomes
        // "solana_Ab_c_d"; distinct inputs such as "a.b" and "a/b" both become "a_b" and address
        // the same document.
        val sanit = raw.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(120)
        // Every character in the result is non-blank, so the random UUID fallback is used only
        // when the input was empty.
        return sanit.ifBlank { UUID.randomUUID().toString() }
    }

    // ── 1. Watchlist operations ────────────────────────────────────────────────

    /**
     * Listen for real-time live changes in user's watchlist.
     */
    fun observeWatchlist(userId: String): Flow<List<WatchlistToken>> = flow {
        // The outer flow builds a fresh callbackFlow for each collector, so every collection
        // registers its own Firestore listener and removes it when that collector stops.
        emitAll(callbackFlow {
            val ref = db.collection("users").document(userId).collection("watchlist")
            // The listener fires once with the collection's current documents and again after each
            // change; there is no orderBy or limit, so the whole collection is delivered each
            // time.
            val registration = ref.addSnapshotListener { snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if (error != null) {
                    // On error the collector gets an empty list instead of an exception, and the
                    // channel is not closed here.
                    logStreamError(error, OperationType.GET, "users/$userId/watchlist", userId)
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    // A document whose mapping throws is dropped by mapNotNull, so one malformed
                    // document cannot empty the whole list.
                    val items = snapshot.documents.mapNotNull { doc ->
                        try {
                            // Missing fields fall back to defaults; the 15.0 spike threshold
                            // matches addToWatchlist's default, and the timestamps stay nullable
                            // because a pending server timestamp reads back as null by default.
                            WatchlistToken(
                                id = doc.id,
                                userId = userId,
                                chainId = doc.getString("chainId") ?: "solana",
                                tokenAddress = doc.getString("tokenAddress") ?: "",
                                pairAddress = doc.getString("pairAddress") ?: "",
                                symbol = doc.getString("symbol") ?: "?",
                                name = doc.getString("name") ?: "Unknown",
                                iconUrl = doc.getString("iconUrl"),
                                alertSpikePct = doc.getDouble("alertSpikePct") ?: 15.0,
                                lastKnownPriceUsd = doc.getDouble("lastKnownPriceUsd") ?: 0.0,
                                notes = doc.getString("notes"),
                                createdAt = doc.getTimestamp("createdAt"),
                                updatedAt = doc.getTimestamp("updatedAt")
                            )
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // The result of trySend is ignored, so a snapshot that cannot be buffered is
                    // dropped rather than suspending the listener thread.
                    trySend(items)
                }
            }
            // Keeps the producer alive until the collector is cancelled, then removes the listener
            // so Firestore stops sending updates.
            awaitClose { registration.remove() }
        })
    }

    /**
     * Helper to add a token to the watchlist.
     */
    suspend fun addToWatchlist(
        token: MemecoinMarketItem,
        alertSpikePct: Double = 15.0,
        notes: String? = null
    ): Result<String> {
        // Only the signed-in user's own subcollection is written, whatever userId the observe
        // methods were given.
        val userId = requireUserId()
        // The id is derived from chain and token address, so adding the same token twice targets
        // the same document and the second set replaces the first, including createdAt and notes.
        val docId = sanitizeDocId("${token.chainId}_${token.tokenAddress}")
        val docRef = db.collection("users").document(userId).collection("watchlist").document(docId)

        // buildMap is used so iconUrl and notes can be left out entirely instead of being written
        // as null or blank.
        val data = buildMap<String, Any> {
            put("userId", userId)
            put("chainId", token.chainId.take(32))
            put("tokenAddress", token.tokenAddress.take(128))
            put("pairAddress", token.pairAddress.take(128))
            put("symbol", token.symbol.take(24))
            put("name", token.name.take(80))
            token.iconUrl?.takeIf { it.isNotBlank() }?.let { put("iconUrl", it.take(500)) }
            // Clamps the threshold, so 0.5 is stored as 1.0 and 5000 as 1000.0.
            put("alertSpikePct", alertSpikePct.coerceIn(1.0, 1000.0))
            put("lastKnownPriceUsd", token.priceUsd.coerceAtLeast(0.0))
            notes?.takeIf { it.isNotBlank() }?.let { put("notes", it.take(500)) }
            // Both timestamps are filled in by the server, so they do not depend on the device
            // clock.
            put("createdAt", FieldValue.serverTimestamp())
            put("updatedAt", FieldValue.serverTimestamp())
        }

        return try {
            docRef.set(data).await()
            Result.success(docId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error is reported with the full document path and then returned as a failure; on
            // success the caller gets the document id.
            e.handleFirestoreError(OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    /**
     * Update the alert spike threshold for a tracked token.
     */
    suspend fun updateWatchlistThreshold(
        tokenItem: WatchlistToken,
        newThresholdPct: Double,
        latestPriceUsd: Double
    ): Result<Unit> {
        val userId = requireUserId()
        // Checked before the try, so a blank id throws IllegalArgumentException instead of
        // becoming a Result.failure.
        require(tokenItem.id.isNotBlank()) { "Watchlist ID must not be blank" }
        val docRef = db.collection("users").document(userId).collection("watchlist").document(tokenItem.id)
        val data = mapOf(
            "alertSpikePct" to newThresholdPct.coerceIn(1.0, 1000.0),
            "lastKnownPriceUsd" to latestPriceUsd.coerceAtLeast(0.0),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        return try {
            // update only touches the three listed fields and fails if the document does not
            // exist, and that failure is returned as a Result.failure.
            docRef.update(data).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.UPDATE, docRef.path)
            Result.failure(e)
        }
    }

    /**
     * Deletes a token from user's watchlist.
     */
    suspend fun removeFromWatchlist(itemId: String): Result<Unit> {
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId).collection("watchlist").document(itemId)
        return try {
            // A delete of a document that does not exist still completes normally in Firestore, so
            // this returns success in that case too.
            docRef.delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.DELETE, docRef.path)
            Result.failure(e)
        }
    }

    // ── 2. Alerts operations ──────────────────────────────────────────────────

    /**
     * Observe real-time price/volume spike alert logs in users/{userId}/alerts.
     */
    fun observeAlerts(userId: String): Flow<List<SpikeAlert>> = flow {
        // Same listener-to-flow pattern as observeWatchlist, applied to the alerts subcollection.
        emitAll(callbackFlow {
            val ref = db.collection("users").document(userId).collection("alerts")
            val registration = ref.addSnapshotListener { snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if (error != null) {
                    logStreamError(error, OperationType.GET, "users/$userId/alerts", userId)
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    val items = snapshot.documents.mapNotNull { doc ->
                        try {
                            // Defaults let alerts with missing fields still show; acknowledged
                            // defaults to false, so such an alert counts as unacknowledged.
                            SpikeAlert(
                                id = doc.id,
                                userId = userId,
                                chainId = doc.getString("chainId") ?: "solana",
                                tokenAddress = doc.getString("tokenAddress") ?: "",
                                symbol = doc.getString("symbol") ?: "?",
                                name = doc.getString("name") ?: "Unknown",
                                alertType = doc.getString("alertType") ?: "PRICE_SPIKE",
                                changePct = doc.getDouble("changePct") ?: 0.0,
                                priceUsd = doc.getDouble("priceUsd") ?: 0.0,
                                message = doc.getString("message") ?: "Price spike detected",
                                acknowledged = doc.getBoolean("acknowledged") ?: false,
                                createdAt = doc.getTimestamp("createdAt"),
                                updatedAt = doc.getTimestamp("updatedAt")
                            )
                        } catch (e: Exception) {
                            null
                        }
                    }
                    trySend(items)
                }
            }
            awaitClose { registration.remove() }
        })
    }

    /**
     * Stores a candidate alert in Cloud Firestore log.
     */
    suspend fun logSpikeAlert(
        token: MemecoinMarketItem,
        alertType: String,
        changePct: Double,
        message: String
    ): Result<String> {
        val userId = requireUserId()
        // The id combines symbol and the current millisecond, so two alerts for one symbol in the
        // same millisecond share an id and the later set overwrites the earlier one.
        val raw = "al_${token.symbol}_${System.currentTimeMillis()}"
        // A symbol such as "$PEPE" gives an id like "al__PEPE_123", because the dollar sign
        // becomes an underscore.
        val docId = sanitizeDocId(raw)
        val docRef = db.collection("users").document(userId).collection("alerts").document(docId)

        val data = mapOf(
            "userId" to userId,
            "chainId" to token.chainId.take(32),
            "tokenAddress" to token.tokenAddress.take(128),
            "symbol" to token.symbol.take(24),
            "name" to token.name.take(80),
            "alertType" to alertType,
            "changePct" to changePct.coerceIn(-100.0, 1000000.0),
            "priceUsd" to token.priceUsd.coerceAtLeast(0.0),
            "message" to message.take(300).ifBlank { "Price spike detected" },
            "acknowledged" to false,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )

        return try {
            docRef.set(data).await()
            Result.success(docId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    /**
     * Mark an alert as acknowledged.
     */
    suspend fun acknowledgeAlert(alertId: String): Result<Unit> {
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId).collection("alerts").document(alertId)
        return try {
            // Only the flag and updatedAt change, so the alert's other fields stay as they were
            // logged.
            docRef.update(
                mapOf(
                    "acknowledged" to true,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.UPDATE, docRef.path)
            Result.failure(e)
        }
    }

    /**
     * Deletes an alert log.
     */
    suspend fun deleteAlert(alertId: String): Result<Unit> {
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId).collection("alerts").document(alertId)
        return try {
            docRef.delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.DELETE, docRef.path)
            Result.failure(e)
        }
    }

    // ── 3. Ticker Ideas operations ────────────────────────────────────────────

    /**
     * Observe real-time saved ticker brainstorming ideas.
     */
    fun observeTickerIdeas(userId: String): Flow<List<TickerIdea>> = flow {
        // Same listener-to-flow pattern as observeWatchlist, applied to the tickerIdeas
        // subcollection.
        emitAll(callbackFlow {
            val ref = db.collection("users").document(userId).collection("tickerIdeas")
            val registration = ref.addSnapshotListener { snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if (error != null) {
                    logStreamError(error, OperationType.GET, "users/$userId/tickerIdeas", userId)
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    val items = snapshot.documents.mapNotNull { doc ->
                        try {
                            TickerIdea(
                                id = doc.id,
                                userId = userId,
                                ticker = doc.getString("ticker") ?: "BASE6900",
                                name = doc.getString("name") ?: "Generated Ticker",
                                chainSuggestion = doc.getString("chainSuggestion") ?: "Base",
                                viralScore = doc.getLong("viralScore")?.toInt() ?: 85,
                                newsCatalyst = doc.getString("newsCatalyst") ?: "",
                                memeHook = doc.getString("memeHook") ?: "",
                                launchPlaybook = doc.getString("launchPlaybook") ?: "",
                                createdAt = doc.getTimestamp("createdAt"),
                                updatedAt = doc.getTimestamp("updatedAt")
                            )
                        } catch (e: Exception) {
                            null
                        }
                    }
                    trySend(items)
                }
            }
            awaitClose { registration.remove() }
        })
    }

    /**
     * Saves a generative concept into cloud firestore ticker ideas.
     */
    suspend fun saveTickerIdea(concept: GeneratedTickerConcept): Result<String> {
        val userId = requireUserId()
        // The eight-character random suffix makes each save a new document, so saving the same
        // ticker twice keeps both ideas.
        val rawId = "idea_${concept.ticker}_${java.util.UUID.randomUUID().toString().take(8)}"
        val docId = sanitizeDocId(rawId)
        val docRef = db.collection("users").document(userId).collection("tickerIdeas").document(docId)

        val data = mapOf(
            "userId" to userId,
            "ticker" to concept.ticker.take(20),
            "name" to concept.name.take(80),
            "chainSuggestion" to concept.chainSuggestion.take(32),
            "viralScore" to concept.viralScore.coerceIn(0, 100),
            "newsCatalyst" to concept.newsCatalyst.take(300),
            "memeHook" to concept.memeHook.take(400),
            "launchPlaybook" to concept.launchPlaybook.take(600),
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )

        return try {
            docRef.set(data).await()
            Result.success(docId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    /**
     * Delete saved ticker idea.
     */
    suspend fun deleteTickerIdea(ideaId: String): Result<Unit> {
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId).collection("tickerIdeas").document(ideaId)
        return try {
            docRef.delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.DELETE, docRef.path)
            Result.failure(e)
        }
    }

    // ── 4. Paper Trading operations ───────────────────────────────────────────

    /**
     * Observe real-time paper trades in user's portfolio.
     */
    fun observePaperTrades(userId: String): Flow<List<PaperTrade>> = flow {
        // Same listener-to-flow pattern as observeWatchlist, applied to the paperTrades
        // subcollection.
        emitAll(callbackFlow {
            val ref = db.collection("users").document(userId).collection("paperTrades")
            val registration = ref.addSnapshotListener { snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if (error != null) {
                    logStreamError(error, OperationType.GET, "users/$userId/paperTrades", userId)
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    val items = snapshot.documents.mapNotNull { doc ->
                        try {
                            PaperTrade(
                                id = doc.id,
                                userId = userId,
                                chainId = doc.getString("chainId") ?: "solana",
                                tokenAddress = doc.getString("tokenAddress") ?: "",
                                symbol = doc.getString("symbol") ?: "?",
                                name = doc.getString("name") ?: "Unknown",
                                entryPriceUsd = doc.getDouble("entryPriceUsd") ?: 0.0,
                                amountUsd = doc.getDouble("amountUsd") ?: 0.0,
                                tokenQuantity = doc.getDouble("tokenQuantity") ?: 0.0,
                                status = doc.getString("status") ?: "OPEN",
                                exitPriceUsd = doc.getDouble("exitPriceUsd"),
                                pnl = doc.getDouble("pnl"),
                                pnlPct = doc.getDouble("pnlPct"),
                                createdAt = doc.getTimestamp("createdAt"),
                                updatedAt = doc.getTimestamp("updatedAt")
                            )
                        } catch (e: Exception) {
                            null
                        }
                    }
                    trySend(items)
                }
            }
            awaitClose { registration.remove() }
        })
    }

    /**
     * Open a simulated paper trade.
     */
    suspend fun openPaperTrade(
        token: MemecoinMarketItem,
        amountUsd: Double
    ): Result<String> {
        val userId = requireUserId()
        // Checked before the try, so a zero or negative price or amount throws
        // IllegalArgumentException instead of a Result.failure, and the division below never
        // divides by zero.
        require(token.priceUsd > 0.0 && amountUsd > 0.0) { "Price and amount must be positive" }

        // Caps the stake at ten million dollars; a larger request is stored as exactly 10,000,000.
        val cappedAmountUsd = amountUsd.coerceAtMost(10000000.0)
        // Quantity is the capped stake divided by the entry price, for example 100 dollars at
        // 0.002 dollars gives 50,000 tokens.
        val tokenQuantity = cappedAmountUsd / token.priceUsd
        val rawId = "pt_${token.symbol}_${java.util.UUID.randomUUID().toString().take(8)}"
        val docId = sanitizeDocId(rawId)
        val docRef = db.collection("users").document(userId).collection("paperTrades").document(docId)

        val data = mapOf(
            "userId" to userId,
            "chainId" to token.chainId.take(32),
            "tokenAddress" to token.tokenAddress.take(128),
            "symbol" to token.symbol.take(24),
            "name" to token.name.take(80),
            "entryPriceUsd" to token.priceUsd,
            "amountUsd" to cappedAmountUsd,
            "tokenQuantity" to tokenQuantity,
            "status" to "OPEN",
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )

        return try {
            docRef.set(data).await()
            Result.success(docId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.CREATE, docRef.path)
            Result.failure(e)
        }
    }

    /**
     * Close a simulated paper trade.
     */
    suspend fun closePaperTrade(
        tradeId: String,
        exitPriceUsd: Double
    ): Result<Unit> {
        val userId = requireUserId()
        // Checked before the try, so a zero or negative exit price throws instead of returning a
        // failure.
        require(exitPriceUsd > 0.0) { "Exit price must be positive" }

        val docRef = db.collection("users").document(userId).collection("paperTrades").document(tradeId)
        return try {
            // Writes the status, the exit price and updatedAt only; this update writes no pnl or
            // pnlPct, and it does not check the current status, so closing again overwrites the
            // exit price.
            docRef.update(
                mapOf(
                    "status" to "CLOSED",
                    "exitPriceUsd" to exitPriceUsd,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.handleFirestoreError(OperationType.UPDATE, docRef.path)
            Result.failure(e)
        }
    }

    /**
     * Reports a stream error, preferring a Firestore exception found in the cause chain.
     * Plain cancellations are ignored, and errors are only reported while the signed-in
     * user is still the one the stream was opened for.
     */
    private fun logStreamError(error: Throwable, operationType: OperationType, path: String, expectedUid: String?) {
        // Walks the error and its causes until a cause is null and takes the first
        // FirebaseFirestoreException, so a wrapped Firestore error is reported as itself.
        val firestoreException = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // A cancellation with no Firestore exception anywhere in its chain is dropped silently.
        if (firestoreException == null && error is CancellationException) {
            return
        }
        // A Throwable that is not an Exception, such as an Error, leaves nothing to report.
        val exceptionToLog = when {
            firestoreException != null -> firestoreException
            error is Exception -> error
            else -> null
        }
        // Reports only while the current uid equals the uid the stream was opened for, so errors
        // from a previous user's stream after sign-out or an account switch are not reported.
        if (exceptionToLog != null && auth.currentUser?.uid == expectedUid) {
            exceptionToLog.handleFirestoreError(operationType, path)
        }
    }
}
