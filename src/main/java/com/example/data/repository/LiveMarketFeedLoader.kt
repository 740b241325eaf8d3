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
    // Every request is started before any await, so all eight run concurrently and the total wait
    // is roughly the slowest one. Moving an await next to its own async would run them one after
    // another.
    val profilesDef = async { fetchPrimaryProfiles(repository) }
    val topBoostsDef = async { fetchTopBoosts(repository) }
    val latestBoostsDef = async { fetchLatestBoosts(repository) }
    val jupDef = async { fetchJupiterMints(repository, cycle) }
    val raydiumDef = async { fetchRaydiumMints(repository) }
    val geckoDexDef = async { fetchGeckoDexMints(repository, cycle) }
    val geckoAddrsDef = async { fetchGeckoAddresses(repository) }
    val venueDef = async { fetchVenueSearch(repository, cycle) }

    // A failed fetch rethrows at its await. That holder and every later one stay unassigned, while
    // earlier holders keep their results.
    profiles.element = profilesDef.await()
    topBoosts.element = topBoostsDef.await()
    latestBoosts.element = latestBoostsDef.await()
    jupV2Mints.element = jupDef.await()
    raydiumV3Mints.element = raydiumDef.await()
    geckoDexMints.element = geckoDexDef.await()
    geckoAddrs.element = geckoAddrsDef.await()
    venueSearchPairs.element = venueDef.await()
}
