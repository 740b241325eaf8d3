package com.example.data.repository

import com.example.data.model.DexPair
import com.example.data.remote.DexScreenerApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

data class MarketSnapshot(
    val trending: List<TrendingToken>,
    val watchlistPairs: List<DexPair>,
    val birdeyeReady: Boolean,
    val scoutedPools: List<DexPair>,
    val tokenScout: List<TrendingToken>,
    val feedBySource: Map<ScoutDataSource, List<TrendingToken>> = emptyMap(),
)

class MarketRepository(
    private val dexApi: DexScreenerApi = RetrofitClient.dexScreenerApi,
    private val pumpFunApi: PumpFunApi = RetrofitClient.pumpFunApi,
    private val prefs: PrefsRepository
) {

    /**
     * Collects runner mints from Jupiter, Raydium and GDEX alongside DEX search results for [queries],
     * then hydrates the collected mints into pairs chunk by chunk.
     */
    suspend fun runAdaptiveTacticalRunnerSweep(
        queries: List<String>,
        includeSolana: Boolean,
        cycle: Int,
    ): List<DexPair> = withContext(Dispatchers.IO) {
        // All sources run at once. The runner fetches have no timeout here, so an exception from
        // one of them fails the whole sweep.
        val (jupMints, rayMints, gdexMints, searchPairs) = coroutineScope {
            val jupDef = async { fetchJupiterRunnerMints(includeSolana, cycle) }
            val rayDef = async {
                if (includeSolana) fetchRaydiumV3RunnerMints() else emptyList()
            }
            val gdexDef = async { fetchGdexRunnerMints(includeSolana, cycle) }
            val searchDefs = queries.map { q ->
                async {
                    // Failed or timed-out searches contribute no pairs.
                    withTimeoutOrNull(2200L) {
                        runCatching { dexApi.searchPairs(q).pairs }.getOrNull()
                    } ?: emptyList()
                }
            }
            Quadruple(jupDef.await(), rayDef.await(), gdexDef.await(), searchDefs.awaitAll().flatten())
        }

        // Removes mints reported by more than one source so that each mint is requested once.
        val mints = (jupMints + rayMints + gdexMints).distinct()
        val hydratedPairs = coroutineScope {
            // Mints are requested 30 per comma-joined call, so 65 mints make three calls (30, 30,
            // 5), and no mints make no calls.
            mints.chunked(30).map { chunk ->
                async {
                    // A failed or timed-out chunk drops only its own pairs, while the other chunks
                    // still return.
                    withTimeoutOrNull(2200L) {
                        runCatching {
                            dexApi.getPairsByTokens(chunk.joinToString(",")).pairs ?: emptyList()
                        }.getOrNull()
                    } ?: emptyList()
                }
            }.awaitAll().flatten()
        }

        searchPairs + hydratedPairs
    }

    /**
     * Kotlin's standard library stops at Triple. The fields are destructured by position at the
     * call above.
     */
    private data class Quadruple<A, B, C, D>(
        val a: A,
        val b: B,
        val c: C,
        val d: D,
    )
}
