/*
 * Keeps two WebSocket streams open, a PumpPortal trade and migration feed and a Solana
 * logsSubscribe stream, and turns their messages into rolling per-mint trade snapshots, a
 * telemetry StateFlow and a signals SharedFlow. Callers call start with a SOL/USD price source,
 * then push mint sets through updateOpenPositionMints and updateWatchedTokenMints. Each change
 * diffs the wanted set against what is already subscribed and sends only the deltas on the live
 * socket. Listener callbacks run the ingest methods, which update hotSnapshotsByMint, the counters
 * and the flows. Closes and failures schedule one backoff reconnect per stream, and stop cancels
 * the reconnect jobs and scope, closes both sockets and clears the subscription bookkeeping.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.model.WsMintVelocitySnapshot
import com.example.data.model.WsStreamTelemetry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The client can be injected; the default one has no read timeout and pings every 20 seconds, so
 * idle sockets are not timed out between events.
 */
class LiveWebSocketFeedRepository(
    private val httpClient: OkHttpClient = defaultWebSocketClient()
) {
    /**
     * Guards the three mint sets below; every read or rewrite of them in this class happens inside
     * synchronized(lock), and the sync methods send on the socket only after leaving it.
     */
    private val lock = Any()
    /**
     * Open position mints drive both streams and are always placed ahead of watched mints when
     * trade subscriptions are built.
     */
    private val openPositionMints = LinkedHashSet<String>()
    /**
     * updateWatchedTokenMints and the new-token path respect MAX_WATCHED_MINTS, but the migration
     * path adds to this set without checking the size.
     */
    private val watchedMarketMints = LinkedHashSet<String>()
    /**
     * Mirrors what was last sent as subscribeTokenTrade on the current PumpPortal socket; it is
     * cleared on open and on stop so the next sync resubscribes every wanted mint.
     */
    private val subscribedPumpTradeMints = LinkedHashSet<String>()

    /**
     * Holds a pending logsSubscribe request id and its mint until the JSON-RPC response brings
     * back a subscription id.
     */
    private val logsMintByRequestId = ConcurrentHashMap<Int, String>()
    /**
     * Mint to subscription id, used to unsubscribe stale mints and to skip mints that are already
     * subscribed.
     */
    private val logsSubIdByMint = ConcurrentHashMap<String, Long>()
    /**
     * Reverse of logsSubIdByMint; notifications carry only the subscription id, so this resolves
     * them back to a mint.
     */
    private val logsMintBySubId = ConcurrentHashMap<Long, String>()

    /**
     * Checked by the connect and reconnect methods, so once stop clears it no new socket or
     * reconnect job is started.
     */
    @Volatile private var isStarted = false
    @Volatile private var pumpWebSocket: WebSocket? = null
    @Volatile private var solanaLogsWebSocket: WebSocket? = null

    /**
     * JSON-RPC request ids start at 100 and only grow, which keeps them above 0, the test
     * ingestSolanaLogsMessage uses to spot responses.
     */
    private val nextRpcId = AtomicInteger(100)
    /**
     * Both counters only ever grow; telemetry copies them in at throttled intervals rather than on
     * every event.
     */
    private val liveTicksCounter = AtomicInteger(0)
    private val chainAlertsCounter = AtomicInteger(0)
    /**
     * Reset to 0 by start and by each successful onOpen, so the backoff after a fresh connection
     * starts again at 2 seconds.
     */
    private var pumpReconnectAttempts = 0
    private var logsReconnectAttempts = 0
    private var pumpReconnectJob: Job? = null
    private var logsReconnectJob: Job? = null

    /**
     * One buy or sell inside a mint's 60 second window.
     */
    private data class RollingTradeRecord(
        val timestampMs: Long,
        val isBuy: Boolean,
        val solAmount: Double,
        val trader: String
    )

    /**
     * Keyed by lowercase mint; each list is only mutated while synchronized on that list.
     */
    private val rollingTradesByMint = ConcurrentHashMap<String, MutableList<RollingTradeRecord>>()
    /**
     * Latest snapshot per lowercase mint; entries older than HOT_MINT_TTL_MS are pruned by
     * getRecentHotMints and trimHotCacheIfNeeded.
     */
    private val hotSnapshotsByMint = ConcurrentHashMap<String, WsMintVelocitySnapshot>()
    /**
     * Time of the last HotCandidate per lowercase mint, read by shouldEmitHotSignal for the 30
     * second cooldown.
     */
    private val lastHotSignalEmitMs = ConcurrentHashMap<String, Long>()

    /**
     * Logs exceptions from reconnect coroutines instead of letting them propagate; with the
     * SupervisorJob in repoScope one failing child does not cancel the other.
     */
    private val wsExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.w(TAG, "Recovered WebSocket coroutine error: ${throwable.localizedMessage}")
    }
    private var repoScope: CoroutineScope? = null
    /**
     * Fallback price until start replaces it; ingestPumpPortalMessage also falls back to 185.0
     * whenever the provider returns 1.0 or less.
     */
    @Volatile private var solPriceProvider: () -> Double = { 185.0 }

    private val _telemetry = MutableStateFlow(WsStreamTelemetry())
    val telemetry: StateFlow<WsStreamTelemetry> = _telemetry.asStateFlow()

    /**
     * With no replay and a 64-slot buffer that drops the oldest item, tryEmit never suspends the
     * socket thread; with no collector attached, emitted signals are simply lost.
     */
    private val _signals = MutableSharedFlow<WsAlphaSignal>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val signals: SharedFlow<WsAlphaSignal> = _signals.asSharedFlow()

    /**
     * The price provider is swapped even when already started, so a second call only changes the
     * price source and does not reconnect.
     */
    fun start(solUsdPriceProvider: () -> Double) {
        solPriceProvider = solUsdPriceProvider
        if (isStarted) return
        isStarted = true
        // Cancels any scope left over before building a fresh one for the reconnect jobs.
        repoScope?.cancel()
        repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + wsExceptionHandler)
        pumpReconnectAttempts = 0
        logsReconnectAttempts = 0
        // Each connect is wrapped on its own, so an exception while building one socket still lets
        // the other connect.
        runCatching { connectPumpPortal() }
        runCatching { connectSolanaLogs() }
    }

    /**
     * isStarted goes false first, so the onClosed and onFailure callbacks triggered by the close
     * calls below return before scheduling a reconnect.
     */
    fun stop() {
        isStarted = false
        pumpReconnectJob?.cancel()
        logsReconnectJob?.cancel()
        pumpReconnectJob = null
        logsReconnectJob = null

        // Code 1000 is the normal-closure status of the WebSocket protocol.
        runCatching { pumpWebSocket?.close(1000, "Stopped") }
        runCatching { solanaLogsWebSocket?.close(1000, "Stopped") }
        pumpWebSocket = null
        solanaLogsWebSocket = null

        synchronized(lock) {
            subscribedPumpTradeMints.clear()
        }
        logsMintByRequestId.clear()
        logsSubIdByMint.clear()
        logsMintBySubId.clear()
        repoScope?.cancel()
        repoScope = null
        // Connection flags and label are forced off here rather than through
        // updateConnectionTelemetry, since the sockets have already been dropped.
        _telemetry.update {
            it.copy(
                isPumpPortalConnected = false,
                isSolanaLogsConnected = false,
                activeEndpointLabel = "Stopped"
            )
        }
    }

    /**
     * Trims each entry and keeps only lengths 32 to 48, so a blank or short string is dropped; if
     * the cleaned set equals the current one nothing is sent, otherwise both streams are resynced
     * because open positions feed both.
     */
    fun updateOpenPositionMints(mints: Set<String>) {
        val clean = mints.mapNotNull { it.trim().takeIf { value -> value.length in 32..48 } }.toSet()
        var changed = false
        synchronized(lock) {
            if (clean != openPositionMints) {
                openPositionMints.clear()
                openPositionMints.addAll(clean)
                changed = true
            }
        }
        if (changed) {
            syncPumpPortalTradeSubscriptions()
            syncSolanaLogsSubscriptions()
        }
    }

    /**
     * distinct then take keeps the first 25 valid mints in list order; only trade subscriptions
     * are resynced because the logs stream follows open positions alone.
     */
    fun updateWatchedTokenMints(mints: List<String>) {
        val clean = mints
            .mapNotNull { it.trim().takeIf { mint -> mint.length in 32..48 } }
            .distinct()
            .take(MAX_WATCHED_MINTS)
            .toSet()
        var changed = false
        synchronized(lock) {
            if (clean != watchedMarketMints) {
                watchedMarketMints.clear()
                watchedMarketMints.addAll(clean)
                changed = true
            }
        }
        if (changed) {
            syncPumpPortalTradeSubscriptions()
        }
    }

    /**
     * Prunes expired entries from the shared map while copying the rest; e.g. with now 1,000,000
     * and maxAgeMs 180,000 the cutoff is 820,000, so a snapshot updated at 800,000 is removed and
     * not returned.
     */
    fun getRecentHotMints(maxAgeMs: Long = HOT_MINT_TTL_MS): Map<String, WsMintVelocitySnapshot> {
        val cutoff = System.currentTimeMillis() - maxAgeMs
        val out = HashMap<String, WsMintVelocitySnapshot>()
        val iterator = hotSnapshotsByMint.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value.updatedAtMs < cutoff) {
                iterator.remove()
            } else {
                out[entry.key] = entry.value
            }
        }
        return out
    }

    /**
     * newWebSocket returns at once; the listener callbacks below run later on the client's
     * threads.
     */
    private fun connectPumpPortal() {
        if (!isStarted) return
        val request = Request.Builder().url(PUMP_PORTAL_WS_URL).build()
        pumpWebSocket = httpClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    runCatching {
                        // The new connection has no trade subscriptions yet, so the subscribed set
                        // is cleared and the sync call resends every wanted mint.
                        pumpReconnectAttempts = 0
                        synchronized(lock) { subscribedPumpTradeMints.clear() }
                        // Migration and new-token streams are subscribed on every open,
                        // independent of any mint list.
                        webSocket.send("""{"method":"subscribeMigration"}""")
                        webSocket.send("""{"method":"subscribeNewToken"}""")
                        syncPumpPortalTradeSubscriptions()
                        updateConnectionTelemetry()
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    runCatching {
                        // Each callback body is wrapped in runCatching so a bad message or send
                        // error does not propagate into the client's listener thread.
                        ingestPumpPortalMessage(text)
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    runCatching {
                        // Answers the server's close frame so the close handshake completes and
                        // onClosed follows.
                        webSocket.close(1000, null)
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    runCatching {
                        // The field is cleared only if it still points to this socket, so a late
                        // callback from an older socket cannot drop a newer one.
                        if (pumpWebSocket == webSocket) pumpWebSocket = null
                        updateConnectionTelemetry()
                        schedulePumpReconnect()
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    runCatching {
                        if (pumpWebSocket == webSocket) pumpWebSocket = null
                        Log.w(TAG, "PumpPortal WS failure: ${t.localizedMessage}")
                        updateConnectionTelemetry()
                        schedulePumpReconnect()
                    }
                }
            }
        )
    }

    private fun connectSolanaLogs() {
        if (!isStarted) return
        // The modulo keeps the index inside the list even if it was left at any value.
        val endpoint = SOLANA_WS_ENDPOINTS[solanaLogsEndpointIndex % SOLANA_WS_ENDPOINTS.size]
        val request = Request.Builder().url(endpoint).build()
        solanaLogsWebSocket = httpClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    runCatching {
                        // Subscription ids belong to one connection, so all three maps are cleared
                        // and every open position is subscribed again.
                        logsReconnectAttempts = 0
                        logsMintByRequestId.clear()
                        logsSubIdByMint.clear()
                        logsMintBySubId.clear()
                        syncSolanaLogsSubscriptions()
                        updateConnectionTelemetry()
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    runCatching {
                        ingestSolanaLogsMessage(text)
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    runCatching {
                        webSocket.close(1000, null)
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    runCatching {
                        if (solanaLogsWebSocket == webSocket) solanaLogsWebSocket = null
                        updateConnectionTelemetry()
                        scheduleSolanaLogsReconnect()
                    }
                }

                // Only a failure rotates the endpoint; a clean close reconnects to the same one.
                // With two endpoints, index 0 fails to 1 and 1 fails back to 0.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    runCatching {
                        if (solanaLogsWebSocket == webSocket) solanaLogsWebSocket = null
                        Log.w(TAG, "Solana Logs WS ($endpoint) failure: ${t.localizedMessage}")
                        // Rotate to the next endpoint after a failure
                        solanaLogsEndpointIndex = (solanaLogsEndpointIndex + 1) % SOLANA_WS_ENDPOINTS.size
                        updateConnectionTelemetry()
                        scheduleSolanaLogsReconnect()
                    }
                }
            }
        )
    }

    /**
     * Read and rotated by connectSolanaLogs and its failure callback.
     */
    private var solanaLogsEndpointIndex = 0

    /**
     * Both onClosed and onFailure can call this for one socket; while a job is still active the
     * second call returns, so only one reconnect is pending. Attempts 1 to 5 and beyond wait 2, 4,
     * 8, 15 and 30 seconds.
     */
    private fun schedulePumpReconnect() {
        if (!isStarted) return
        if (pumpReconnectJob?.isActive == true) return
        pumpReconnectAttempts += 1
        val delayMs = backoffDelayMs(pumpReconnectAttempts)
        // reconnectCount counts scheduled reconnects of both streams together, not successful
        // ones.
        _telemetry.update { it.copy(reconnectCount = it.reconnectCount + 1) }
        pumpReconnectJob = repoScope?.launch {
            delay(delayMs)
            // The socket may already have been replaced or the repository stopped during the
            // delay, so both are checked again.
            if (isStarted && pumpWebSocket == null) {
                connectPumpPortal()
            }
        }
    }

    private fun scheduleSolanaLogsReconnect() {
        if (!isStarted) return
        if (logsReconnectJob?.isActive == true) return
        logsReconnectAttempts += 1
        val delayMs = backoffDelayMs(logsReconnectAttempts)
        _telemetry.update { it.copy(reconnectCount = it.reconnectCount + 1) }
        logsReconnectJob = repoScope?.launch {
            delay(delayMs)
            if (isStarted && solanaLogsWebSocket == null) {
                connectSolanaLogs()
            }
        }
    }

    /**
     * Open positions are always included, then watched mints fill up to 32; e.g. 30 open and 10
     * watched give 32 wanted mints, while 40 open give all 40 and no watched ones.
     */
    private fun syncPumpPortalTradeSubscriptions() {
        val ws = pumpWebSocket ?: return
        val toSub: List<String>
        val toUnsub: List<String>
        val total: Int
        synchronized(lock) {
            val desiredMints = LinkedHashSet<String>(openPositionMints.size + watchedMarketMints.size).apply {
                addAll(openPositionMints)
                for (mint in watchedMarketMints) {
                    if (size >= MAX_SUBSCRIBED_TRADE_MINTS) break
                    add(mint)
                }
            }
            toSub = desiredMints.filterNot { it in subscribedPumpTradeMints }
            toUnsub = subscribedPumpTradeMints.filter { it !in desiredMints }
            // The subscribed set is replaced before the sends below, so a send that fails is not
            // retried until a reconnect clears the set.
            subscribedPumpTradeMints.clear()
            subscribedPumpTradeMints.addAll(desiredMints)
            total = desiredMints.size
        }

        // Unsubscribes go out before subscribes, each as one batched message for all keys.
        if (toUnsub.isNotEmpty()) {
            val payload = JSONObject()
            payload.put("method", "unsubscribeTokenTrade")
            payload.put("keys", JSONArray(toUnsub))
            runCatching { ws.send(payload.toString()) }
        }
        if (toSub.isNotEmpty()) {
            val payload = JSONObject()
            payload.put("method", "subscribeTokenTrade")
            payload.put("keys", JSONArray(toSub))
            runCatching { ws.send(payload.toString()) }
        }
        // Reports the wanted set's size, which can exceed 32 when open positions alone exceed it.
        _telemetry.update { it.copy(watchedMintsCount = total) }
    }

    /**
     * Only open positions are followed on the logs stream; stale subscriptions are removed by id
     * and missing ones requested, each as its own JSON-RPC call.
     */
    private fun syncSolanaLogsSubscriptions() {
        val ws = solanaLogsWebSocket ?: return
        val targetMints = synchronized(lock) { openPositionMints.toSet() }

        // Unsubscribe stale mint streams
        val staleMints = logsSubIdByMint.keys.filter { it !in targetMints }
        staleMints.forEach { mint ->
            logsSubIdByMint.remove(mint)?.let { subId ->
                logsMintBySubId.remove(subId)
                val unsubPayload = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    // Unsubscribe ids are not stored in logsMintByRequestId, so their responses
                    // find no mint and are ignored by ingestSolanaLogsMessage.
                    put("id", nextRpcId.getAndIncrement())
                    put("method", "logsUnsubscribe")
                    put("params", JSONArray().put(subId))
                }
                runCatching { ws.send(unsubPayload.toString()) }
            }
        }

        // Subscribe active position mints
        targetMints.forEach { mint ->
            if (mint !in logsSubIdByMint.keys && mint !in logsMintByRequestId.values) {
                val requestId = nextRpcId.getAndIncrement()
                logsMintByRequestId[requestId] = mint
                val subPayload = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", requestId)
                    put("method", "logsSubscribe")
                    put("params", JSONArray()
                        .put(JSONObject().put("mentions", JSONArray().put(mint)))
                        .put(JSONObject().put("commitment", "processed"))
                    )
                }
                runCatching { ws.send(subPayload.toString()) }
            }
        }
    }

    /**
     * The path is: parse, derive a USD price, then branch on migration, new token or trade; nowMs
     * can be passed in so time-based results can be reproduced.
     */
    internal fun ingestPumpPortalMessage(rawText: String, nowMs: Long = System.currentTimeMillis()) {
        val event = parsePumpPortalJson(rawText) ?: return
        val mint = event.mint
        // Caches are keyed by the lowercase mint, while the open-position check below compares
        // ignoring case.
        val mintLower = mint.lowercase()

        val solPrice = solPriceProvider().takeIf { it > 1.0 } ?: 185.0
        val computedUsd = deriveImpliedPriceUsdFromCurve(
            vSolInBondingCurve = event.vSolInBondingCurve,
            vTokensInBondingCurve = event.vTokensInBondingCurve,
            marketCapSol = event.marketCapSol,
            solUsdPrice = solPrice
        )

        // Routing: Check if this mint is active in our local active/open Portfolio
        val isOpenPos = synchronized(lock) {
            openPositionMints.any { it.equals(mint, ignoreCase = true) }
        }

        // A migration marks the snapshot migrated, keeps the old price when none can be derived,
        // counts it, emits a HotCandidate subject to cooldown and starts watching the mint's
        // trades, then returns before any trade handling.
        if (event.isMigration) {
            val prevSnapshot = hotSnapshotsByMint[mintLower]
            val baseSnapshot = prevSnapshot ?: WsMintVelocitySnapshot(mint = mint, symbol = event.symbol)
            val updatedSnapshot = baseSnapshot.copy(
                symbol = event.symbol.ifBlank { prevSnapshot?.symbol ?: "" },
                isMigrated = true,
                impliedPriceUsd = computedUsd ?: prevSnapshot?.impliedPriceUsd,
                updatedAtMs = nowMs
            )
            hotSnapshotsByMint[mintLower] = updatedSnapshot
            trimHotCacheIfNeeded(nowMs)

            _telemetry.update {
                it.copy(
                    migrationsCount = it.migrationsCount + 1,
                    lastHotSymbol = updatedSnapshot.symbol.ifBlank { mint.take(6) },
                    lastEventAtMs = nowMs
                )
            }

            if (shouldEmitHotSignal(mintLower, nowMs)) {
                _signals.tryEmit(
                    WsAlphaSignal.HotCandidate(
                        mint = mint,
                        symbol = updatedSnapshot.symbol,
                        isMigrated = true,
                        snapshot = updatedSnapshot,
                        timestampMs = nowMs
                    )
                )
            }
            synchronized(lock) { watchedMarketMints.add(mint) }
            syncPumpPortalTradeSubscriptions()
            return
        }

        val isBuy = event.txType.equals("buy", ignoreCase = true)
        val isSell = event.txType.equals("sell", ignoreCase = true)

        // Only new tokens with solAmount of at least 0.8 are watched, and only while under the
        // cap; e.g. 0.5 returns without change.
        if (event.isNewToken && !isBuy && !isSell) {
            if (event.solAmount >= 0.8) {
                synchronized(lock) {
                    if (watchedMarketMints.size < MAX_WATCHED_MINTS) watchedMarketMints.add(mint)
                }
                syncPumpPortalTradeSubscriptions()
            }
            return
        }

        // Any other txType is dropped here and never reaches the rolling window.
        if (!isBuy && !isSell) return

        val rollingList = rollingTradesByMint.computeIfAbsent(mintLower) { mutableListOf() }
        val finalSnapshot = synchronized(rollingList) {
            rollingList.add(
                RollingTradeRecord(
                    timestampMs = nowMs,
                    isBuy = isBuy,
                    solAmount = event.solAmount.coerceAtLeast(0.0),
                    trader = event.trader
                )
            )
            
            // Prune history beyond 60s window
            val cutoff = nowMs - 60_000L
            // Keeps the last 60 seconds; e.g. with nowMs 100,000 the cutoff is 40,000, so a record
            // at 39,999 is removed.
            rollingList.removeAll { it.timestampMs < cutoff }
            
            // Keep array capped to avoid memory leaks
            if (rollingList.size > 160) {
                // Records are appended in time order, so removing from the front drops the oldest;
                // 165 records lose the first 5.
                val overflow = rollingList.size - 160
                for (i in 0 until overflow) {
                    rollingList.removeAt(0)
                }
            }

            var buys = 0
            var sells = 0
            var buySol = 0.0
            var sellSol = 0.0
            val uniqueBuyersSet = HashSet<String>()

            // Unique buyers count only buys with a non-blank trader; sells add to count and volume
            // only.
            for (record in rollingList) {
                if (record.isBuy) {
                    buys++
                    buySol += record.solAmount
                    if (record.trader.isNotBlank()) uniqueBuyersSet.add(record.trader)
                } else {
                    sells++
                    sellSol += record.solAmount
                }
            }

            val prevSnap = hotSnapshotsByMint[mintLower]
            val resolvedSymbol = event.symbol.ifBlank { prevSnap?.symbol ?: "" }
            // The migrated flag carries over from the previous snapshot, since trade events do not
            // set it.
            val resolvedIsMigrated = prevSnap?.isMigrated == true

            WsMintVelocitySnapshot(
                mint = mint,
                symbol = resolvedSymbol,
                isMigrated = resolvedIsMigrated,
                buys60s = buys,
                sells60s = sells,
                buySol60s = buySol,
                sellSol60s = sellSol,
                netSol60s = buySol - sellSol,
                uniqueBuyers60s = maxOf(uniqueBuyersSet.size, if (buys > 0) 1 else 0),
                impliedPriceUsd = computedUsd ?: prevSnap?.impliedPriceUsd,
                updatedAtMs = nowMs
            )
        }

        hotSnapshotsByMint[mintLower] = finalSnapshot
        trimHotCacheIfNeeded(nowMs)

        val ticks = liveTicksCounter.incrementAndGet()
        // Telemetry is republished at most every 2 seconds; this timestamp is shared with the logs
        // path and the burst path below.
        if (nowMs - lastTelemetryTickEmitMs >= 2_000L) {
            lastTelemetryTickEmitMs = nowMs
            _telemetry.update {
                it.copy(
                    liveTradeTicksCount = ticks,
                    chainAlertsCount = chainAlertsCounter.get(),
                    lastEventAtMs = nowMs
                )
            }
        }

        // Forward trade ticks for open positions
        if (isOpenPos) {
            // A sell of 1.5 or more is flagged as a whale dump on the position tick.
            val isLargeSell = isSell && event.solAmount >= 1.5
            _signals.tryEmit(
                WsAlphaSignal.PositionTradeTick(
                    mint = mint,
                    txType = event.txType.lowercase(),
                    solAmount = event.solAmount,
                    impliedPriceUsd = computedUsd,
                    isWhaleDump = isLargeSell,
                    timestampMs = nowMs
                )
            )
        }

        // Market-wide hot burst detection criteria
        val isHotBurst = !isOpenPos &&
            finalSnapshot.uniqueBuyers60s >= 3 &&
            finalSnapshot.buys60s >= 4 &&
            finalSnapshot.netSol60s >= 1.5 &&
            finalSnapshot.buys60s > (finalSnapshot.sells60s * 2)

        // shouldEmitHotSignal records the emit time, so it is evaluated only after the burst test
        // passes, keeping non-bursts from starting a cooldown.
        if (isHotBurst && shouldEmitHotSignal(mintLower, nowMs)) {
            // Resets the shared throttle, because this update already publishes fresh counters.
            lastTelemetryTickEmitMs = nowMs
            _telemetry.update {
                it.copy(
                    buyBurstsCount = it.buyBurstsCount + 1,
                    liveTradeTicksCount = liveTicksCounter.get(),
                    chainAlertsCount = chainAlertsCounter.get(),
                    lastHotSymbol = finalSnapshot.symbol.ifBlank { mint.take(6) },
                    lastEventAtMs = nowMs
                )
            }
            _signals.tryEmit(
                WsAlphaSignal.HotCandidate(
                    mint = mint,
                    symbol = finalSnapshot.symbol,
                    isMigrated = finalSnapshot.isMigrated,
                    snapshot = finalSnapshot,
                    timestampMs = nowMs
                )
            )
        }
    }

    /**
     * Handles two message kinds: responses to logsSubscribe requests, which fill the id maps, and
     * logsNotification events, which emit PositionChainActivity for the mapped mint.
     */
    internal fun ingestSolanaLogsMessage(rawText: String, nowMs: Long = System.currentTimeMillis()) {
        val root = runCatching { JSONObject(rawText) }.getOrNull() ?: return

        // Handle subscription confirmation results
        val responseId = root.optInt("id", -1)
        // An error response also removes the pending request; optLong then returns -1, no mapping
        // is stored, and the next sync can request that mint again.
        if (responseId > 0 && (root.has("result") || root.has("error"))) {
            val mint = logsMintByRequestId.remove(responseId)
            val subId = root.optLong("result", -1L)
            if (!mint.isNullOrBlank() && subId >= 0L) {
                logsSubIdByMint[mint] = subId
                logsMintBySubId[subId] = mint
            }
            return
        }

        // Handle log notifications for subscribed mints
        if (!root.optString("method").equals("logsNotification", ignoreCase = true)) return

        val params = root.optJSONObject("params") ?: return
        val subId = params.optLong("subscription", -1L)
        if (subId < 0L) return
        // Notifications for ids no longer mapped, for example after an unsubscribe, are dropped.
        val mint = logsMintBySubId[subId] ?: return
        
        val valueNode = params.optJSONObject("result")?.optJSONObject("value") ?: return
        val errField = valueNode.opt("err")
        // A missing err or a JSON null means the transaction succeeded; anything else is skipped
        // before any counting.
        if (errField != null && errField != JSONObject.NULL) return // Ignore failed txs

        val signature = valueNode.optString("signature").trim()
        val chainAlerts = chainAlertsCounter.incrementAndGet()
        // This path uses a 2.5 second throttle on the same timestamp as the trade path.
        if (nowMs - lastTelemetryTickEmitMs >= 2_500L) {
            lastTelemetryTickEmitMs = nowMs
            _telemetry.update {
                it.copy(
                    liveTradeTicksCount = liveTicksCounter.get(),
                    chainAlertsCount = chainAlerts,
                    lastEventAtMs = nowMs
                )
            }
        }

        val lastEmitMs = lastChainActivityEmitByMint[mint]
        // Debounces per mint by 600 ms; events at 1,000, 1,400 and 1,700 emit at 1,000 and 1,700.
        if (lastEmitMs == null || nowMs - lastEmitMs >= 600L) {
            lastChainActivityEmitByMint[mint] = nowMs
            _signals.tryEmit(
                WsAlphaSignal.PositionChainActivity(
                    mint = mint,
                    signature = signature,
                    timestampMs = nowMs
                )
            )
        }
    }

    /**
     * Last PositionChainActivity emit time per mint, read and written only by
     * ingestSolanaLogsMessage.
     */
    private val lastChainActivityEmitByMint = ConcurrentHashMap<String, Long>()
    /**
     * Shared by both ingest paths, so whichever publishes telemetry first delays the other.
     */
    @Volatile private var lastTelemetryTickEmitMs = 0L

    /**
     * Checks and records in one step; e.g. last emit at 10,000 returns false at 35,000 (25 s
     * elapsed) and true at 40,000, which becomes the new last emit.
     */
    private fun shouldEmitHotSignal(mintLower: String, nowMs: Long): Boolean {
        val lastEmitted = lastHotSignalEmitMs[mintLower]
        if (lastEmitted != null && nowMs - lastEmitted < HOT_SIGNAL_COOLDOWN_MS) {
            return false
        }
        lastHotSignalEmitMs[mintLower] = nowMs
        return true
    }

    /**
     * Runs only above 160 snapshots; expired snapshots go first, then rolling lists without a
     * snapshot and expired cooldown entries, and if still above 160 the least recently updated
     * snapshots are evicted one at a time.
     */
    private fun trimHotCacheIfNeeded(nowMs: Long) {
        if (hotSnapshotsByMint.size <= MAX_CACHED_MINTS) return
        val cutoffMs = nowMs - HOT_MINT_TTL_MS
        hotSnapshotsByMint.entries.removeAll { it.value.updatedAtMs < cutoffMs }
        rollingTradesByMint.entries.removeAll { !hotSnapshotsByMint.containsKey(it.key) }
        lastHotSignalEmitMs.entries.removeAll { nowMs - it.value > HOT_MINT_TTL_MS }
        while (hotSnapshotsByMint.size > MAX_CACHED_MINTS) {
            // Each eviction scans every entry for the smallest updatedAtMs; e.g. 161 fresh entries
            // lose exactly one.
            val oldestKey = hotSnapshotsByMint.entries.minByOrNull { it.value.updatedAtMs }?.key ?: break
            hotSnapshotsByMint.remove(oldestKey)
            rollingTradesByMint.remove(oldestKey)
        }
    }

    /**
     * Derives the connection flags from whether each socket field is set, so it must run after a
     * callback has updated that field.
     */
    private fun updateConnectionTelemetry() {
        val pumpUp = pumpWebSocket != null
        val logsUp = solanaLogsWebSocket != null
        val hostLabel = when {
            pumpUp && logsUp -> "PumpPortal + Solana WS"
            pumpUp -> "PumpPortal WS"
            logsUp -> "Solana Logs WS"
            // Both sockets down while still started means a reconnect is pending or in progress.
            isStarted -> "Reconnecting..."
            else -> "Standby"
        }
        val count = synchronized(lock) { subscribedPumpTradeMints.size }
        _telemetry.update {
            it.copy(
                isPumpPortalConnected = pumpUp,
                isSolanaLogsConnected = logsUp,
                activeEndpointLabel = hostLabel,
                watchedMintsCount = count
            )
        }
    }

    /**
     * Attempt 1 or below waits 2 seconds and each step roughly doubles, capping at 30 seconds from
     * attempt 5 on.
     */
    private fun backoffDelayMs(attempt: Int): Long = when {
        attempt <= 1 -> 2_000L
        attempt == 2 -> 4_000L
        attempt == 3 -> 8_000L
        attempt == 4 -> 15_000L
        else -> 30_000L
    }

    companion object {
        private const val TAG = "MoonPotWS"
        const val PUMP_PORTAL_WS_URL = "wss://pumpportal.fun/api/data"
        
        // Endpoints are tried in order and rotated on failure.
        val SOLANA_WS_ENDPOINTS = listOf(
            "wss://solana-rpc.publicnode.com",
            "wss://api.mainnet-beta.solana.com"
        )

        /**
         * Caps, in order: watched mints, wanted trade mints (open positions may exceed it), cached
         * snapshots, snapshot lifetime and HotCandidate cooldown per mint.
         */
        private const val MAX_WATCHED_MINTS = 25
        private const val MAX_SUBSCRIBED_TRADE_MINTS = 32
        private const val MAX_CACHED_MINTS = 160
        private const val HOT_MINT_TTL_MS = 180_000L
        private const val HOT_SIGNAL_COOLDOWN_MS = 30_000L

        fun defaultWebSocketClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        /**
         * Prefers the curve ratio: vSol 30 over vTokens 1,000,000,000 is 3e-8 SOL, times 185 gives
         * 5.55e-6 USD. Otherwise marketCapSol 50 times 185 divided by 1e9 gives 9.25e-6. Returns
         * null for a non-positive SOL price or when neither result is finite and positive.
         */
        internal fun deriveImpliedPriceUsdFromCurve(
            vSolInBondingCurve: Double,
            vTokensInBondingCurve: Double,
            marketCapSol: Double,
            solUsdPrice: Double
        ): Double? {
            if (solUsdPrice <= 0.0) return null
            if (vSolInBondingCurve > 0.0 && vTokensInBondingCurve > 0.0) {
                val priceSol = vSolInBondingCurve / vTokensInBondingCurve
                val usdPrice = priceSol * solUsdPrice
                if (usdPrice.isFinite() && usdPrice > 0.0) return usdPrice
            }
            if (marketCapSol > 0.0) {
                val usdPrice = (marketCapSol * solUsdPrice) / 1_000_000_000.0
                if (usdPrice.isFinite() && usdPrice > 0.0) return usdPrice
            }
            return null
        }

        /**
         * Returns null for invalid JSON or a mint shorter than 32 characters; NaN numbers become
         * 0.0 and the symbol is cut to 24 characters.
         */
        internal fun parsePumpPortalJson(rawText: String): ParsedPumpPortalEvent? {
            val json = runCatching { JSONObject(rawText) }.getOrNull() ?: return null
            val mint = json.optString("mint", "").trim()
            if (mint.length < 32) return null

            val symbol = json.optString("symbol", "").trim().take(24)
            val txType = json.optString("txType", "").trim().lowercase()
            val trader = json.optString("traderPublicKey", "").trim()
            
            val solAmount = json.optDouble("solAmount", 0.0).takeIf { !it.isNaN() } ?: 0.0
            val marketCapSol = json.optDouble("marketCapSol", 0.0).takeIf { !it.isNaN() } ?: 0.0
            val vSolInBondingCurve = json.optDouble("vSolInBondingCurve", 0.0).takeIf { !it.isNaN() } ?: 0.0
            val vTokensInBondingCurve = json.optDouble("vTokensInBondingCurve", 0.0).takeIf { !it.isNaN() } ?: 0.0
            
            val poolField = json.optString("pool", "").trim().lowercase()
            // A migration is a migrate txType, a true migrated flag, or a raydium or pump-amm pool
            // on a message with a signature and no txType; && binds tighter than || here.
            val isMigration = txType == "migrate" ||
                json.optBoolean("migrated", false) ||
                (poolField == "raydium" || poolField == "pump-amm") && json.has("signature") && txType.isBlank()
                
            val isNewToken = txType == "create"

            return ParsedPumpPortalEvent(
                mint = mint,
                symbol = symbol,
                txType = txType,
                trader = trader,
                solAmount = solAmount,
                marketCapSol = marketCapSol,
                vSolInBondingCurve = vSolInBondingCurve,
                vTokensInBondingCurve = vTokensInBondingCurve,
                isMigration = isMigration,
                isNewToken = isNewToken
            )
        }

        /**
         * Returns null unless the message is a logsNotification with a non-negative subscription
         * and a result value; isNull is true for both a missing and a JSON null err, so hasError
         * is true only when err holds a value.
         */
        internal fun parseSolanaLogsNotification(rawText: String): ParsedSolanaLogsNotification? {
            val root = runCatching { JSONObject(rawText) }.getOrNull() ?: return null
            if (root.optString("method", "") != "logsNotification") return null
            
            val params = root.optJSONObject("params") ?: return null
            val subscription = params.optLong("subscription", -1L)
            if (subscription < 0L) return null
            
            val result = params.optJSONObject("result") ?: return null
            val value = result.optJSONObject("value") ?: return null
            
            val signature = value.optString("signature", "").trim()
            val err = !value.isNull("err")
            
            return ParsedSolanaLogsNotification(
                subscriptionId = subscription,
                signature = signature,
                hasError = err
            )
        }
    }
}
