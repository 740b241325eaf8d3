/*
 * Fetches eight live-market feeds concurrently and hands each result back through its own
 * Ref.ObjectRef holder, so the caller reads them after this function returns. Each request is
 * started with async in the receiver scope, and the results are then awaited and stored one by
 * one. The cycle value is passed only to the Jupiter, Gecko DEX and venue-search requests.
 */
package com.example.data.repository

import com.example.data.model.DexPair
import com.example.data.model.DexTokenBoost
import com.example.data.model.DexTokenProfile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Launches the independent live-market feed requests in parallel and stores each result in its holder. */
internal suspend fun CoroutineScope.loadLiveMarketFeed(
    repository: MarketRepository, cycle: Int,
    profiles: Ref.ObjectRef<List<DexTokenProfile>>,
    topBoosts: Ref.ObjectRef<List<DexTokenBoost>>,
    latestBoosts: Ref.ObjectRef<List<DexTokenBoost>>,
    jupV2Mints: Ref.ObjectRef<List<String>>,
    raydiumV3Mints: Ref.ObjectRef<List<String>>,
    geckoDexMints: Ref.ObjectRef<List<String>>,
    geckoAddrs: Ref.ObjectRef<List<String>>,
    venueSearchPairs: Ref.ObjectRef<List<DexPair>>
) {
    // All eight requests start before the first await, so they overlap and the total wait is set
    // by the slowest one rather than by their sum.
    val profilesDef = async { repository.profileDeferred() }
    val topBoostsDef = async { repository.fetchTopBoosts() }
    val latestBoostsDef = async { repository.latestBoostDeferred() }
    val jupDef = async { repository.jupV2Deferred(cycle) }
    val raydiumDef = async { repository.raydiumV3Deferred() }
    val geckoDexDef = async { repository.fetchGeckoDexRunnerMints(cycle) }
    val geckoAddrsDef = async { repository.fetchGeckoFeed() }
    val venueDef = async { FetchLiveVSearch(repository, cycle)() }

    // If an await throws, the exception propagates from here, so holders already assigned keep
    // their new values and the ones after it stay unchanged.
    profiles.element = profilesDef.await()
    topBoosts.element = topBoostsDef.await()
    latestBoosts.element = latestBoostsDef.await()
    jupV2Mints.element = jupDef.await()
    raydiumV3Mints.element = raydiumDef.await()
    geckoDexMints.element = geckoDexDef.await()
    geckoAddrs.element = geckoAddrsDef.await()
    venueSearchPairs.element = venueDef.await()
}
