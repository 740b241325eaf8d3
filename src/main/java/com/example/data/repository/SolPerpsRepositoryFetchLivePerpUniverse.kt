/*
 * Builds a multi-market perpetuals bundle from Hyperliquid market data, one candle series for the
 * active contract and a Pyth SOL price. The three requests are launched together, and only the
 * meta request decides the path: if it fails, a single-market snapshot is wrapped into a bundle
 * with no universe. Otherwise each universe entry found in the contract catalog becomes raw
 * telemetry. The active entry is then enriched with candles and, for the SOL_CORE sector, the Pyth
 * price to form the snapshot.
 */
package com.example.data.repository

import com.example.data.model.PerpAssetSector
import com.example.data.model.PerpMarketContract
import com.example.data.model.PerpTimeframe
import com.example.data.model.SolPerpMarketSnapshot
import com.example.ui.viewmodel.SolPerpsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-universe Hyperliquid metaAndAssetCtxs + active-market 72-bar candles + Pyth SOL anchor.
 */
internal suspend fun SolPerpsRepository.fetchLivePerpUniverseBundle(
    scope: CoroutineScope,
    repository: SolPerpsRepository,
    timeframe: PerpTimeframe,
    pollStart: Long,
    activeContract: PerpMarketContract
): Result<SolPerpsRepository.MultiPerpUniverseBundle> {
    val nowMs = System.currentTimeMillis()
    // Bar length per timeframe; the window covers 72 bars, e.g. M5 gives 72 × 300,000 = 21,600,000
    // ms (six hours). For S15 the window is 72 × 15 s = 18 minutes, although 1m candles are
    // requested.
    val intervalMs = when (timeframe) {
        PerpTimeframe.M1 -> 60_000L
        PerpTimeframe.M5 -> 5 * 60_000L
        PerpTimeframe.M15 -> 15 * 60_000L
        PerpTimeframe.S15 -> 15_000L
    }
    // S15 requests 1m candles; other timeframes use their own label.
    val hlInterval = if (timeframe == PerpTimeframe.S15) "1m" else timeframe.label
    val barWindowMs = 72 * intervalMs
    val startMs = nowMs - barWindowMs

    val metaPayload = JSONObject().put("type", "metaAndAssetCtxs").toString()
    val candlePayload = JSONObject().apply {
        put("type", "candleSnapshot")
        put("req", JSONObject().apply {
            put("coin", activeContract.coin)
            put("interval", hlInterval)
            put("startTime", startMs)
            put("endTime", nowMs)
        })
    }.toString()

    // All three requests start before any await, so candles and Pyth run while the meta response
    // is parsed.
    val metaDeferred = scope.async { repository.fetchLivePerpUniverseMetaDef(metaPayload) }
    val candlesDeferred = scope.async { repository.fetchCandlesWithDebug(candlePayload) }
    val pythDeferred = scope.async { repository.fetchLivePerpUniversePythDef() }

    val metaResult = metaDeferred.await()
    // Latency is measured from the caller's nanoTime pollStart, converted to ms and floored at 1.
    if (metaResult.isFailure) {
        // Universe request failed: fall back to the single-market snapshot.
        return repository.fetchLiveSolPerpSnapshot(timeframe).map { snap ->
            val elapsedMs = ((System.nanoTime() - pollStart) / 1_000_000L).coerceAtLeast(1L)
            SolPerpsRepository.MultiPerpUniverseBundle(
                activeSnapshot = snap,
                solReferencePriceUsd = snap.markPriceUsd,
                solChange24hPct = snap.change24hPct,
                universeMarkets = emptyList(),
                scanLatencyMs = elapsedMs,
            )
        }
    }

    // The response is expected as [meta object with "universe", asset-context array]. Fewer than
    // two elements throws instead of returning a failed Result.
    val root = JSONArray(metaResult.getOrThrow())
    if (root.length() < 2) {
        throw IllegalArgumentException("Hyperliquid metaAndAssetCtxs malformed")
    }
    val universe = root.getJSONObject(0).getJSONArray("universe")
    val assetCtxs = root.getJSONArray(1)

    // Keys are uppercased so names match case-insensitively. The active contract is added when the
    // catalog lacks it, so it can still be parsed.
    val catalogByCoin = SolPerpsEngine.ALL_PERPS_CONTRACTS.associateBy { it.coin.uppercase() }
    val activeKey = activeContract.coin.uppercase()
    val lookup = buildMap {
        putAll(catalogByCoin)
        if (activeKey !in this) put(activeContract.coin.uppercase(), activeContract)
    }

    val markets = ArrayList<SolPerpsRepository.RawPerpMarketTelemetry>(lookup.size)
    var solPriceUsd = 0.0
    var solChange24hPct = 0.0
    var activeOiUnits = 0.0
    var parsedActive: SolPerpsRepository.RawPerpMarketTelemetry? = null

    // Universe entry i pairs with context i; entries beyond the shorter array are ignored.
    val count = minOf(universe.length(), assetCtxs.length())
    for (i in 0 until count) {
        val meta = universe.optJSONObject(i) ?: continue
        val coin = meta.optString("name").trim()
        if (coin.isBlank()) continue
        // An unlisted coin is still accepted when it equals the active coin after dropping a
        // leading "k", e.g. universe "kPEPE" vs active "PEPE". It is kept under the universe's own
        // name.
        val contract = lookup[coin.uppercase()] ?: run {
            if (coin.removePrefix("k").equals(activeContract.coin.removePrefix("k"), ignoreCase = true)) {
                activeContract.copy(coin = coin)
            } else {
                null
            }
        } ?: continue
        val ctx = assetCtxs.optJSONObject(i) ?: continue
        // midPx stands in for a missing markPx. Entries with neither, or a non-positive or
        // non-finite price, are skipped.
        val markPx = ctx.optString("markPx").toDoubleOrNull()
            ?: ctx.optString("midPx").toDoubleOrNull()
            ?: continue
        if (!markPx.isFinite() || markPx <= 0.0) continue
        // Missing or invalid oracle and previous-day prices fall back to mark, so a missing
        // prevDayPx yields 0% change.
        val oraclePx = ctx.optString("oraclePx").toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: markPx
        val prevDayPx = ctx.optString("prevDayPx").toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: markPx
        val fundingHourly = ctx.optString("funding").toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0
        val openInterest = ctx.optString("openInterest").toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        val dayNtl = ctx.optString("dayNtlVlm").toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        // E.g. mark 150 and prevDay 120 give 25%. Hourly funding 0.0000125 becomes 8 × 0.0000125 ×
        // 100 = 0.01% per 8h. 1,000 OI units × 150 = 150,000 USD.
        val change24h = ((markPx - prevDayPx) / prevDayPx) * 100.0
        val fundingPct = 8.0 * fundingHourly * 100.0
        val oiUsd = openInterest * markPx
        val parsed = SolPerpsRepository.RawPerpMarketTelemetry(
            contract = contract,
            markPriceUsd = markPx,
            oraclePriceUsd = oraclePx,
            change24hPct = change24h,
            fundingRate8hPct = fundingPct,
            openInterestUsd = oiUsd,
            volume24hUsd = dayNtl,
        )
        markets += parsed
        // If SOL appears more than once, the last parsed entry supplies the reference.
        if (contract.coin.equals("SOL", ignoreCase = true)) {
            solPriceUsd = markPx
            solChange24hPct = change24h
        }
        // Same "k"-insensitive match as above. The last match wins, and its open interest is kept
        // in raw units.
        if (contract.coin.removePrefix("k").equals(activeContract.coin.removePrefix("k"), ignoreCase = true)) {
            activeOiUnits = openInterest
            parsedActive = parsed
        }
    }

    // A Pyth failure becomes null. Pyth only fills the SOL reference when the universe gave no SOL
    // price.
    val pyth = runCatching { pythDeferred.await() }.getOrNull()
    if (solPriceUsd <= 0.0 && pyth != null && pyth.priceUsd > 0.0) {
        solPriceUsd = pyth.priceUsd
    }

    // Preference order: matched active market, then SOL, then the first parsed market.
    val active = parsedActive
        ?: markets.firstOrNull { it.contract.coin.equals("SOL", ignoreCase = true) }
        ?: markets.firstOrNull()
        ?: throw IllegalStateException("No perp markets parsed from Hyperliquid universe")

    // A failed candle request parses an empty body. High and low are widened to include the mark,
    // so with no candles both equal the mark.
    val candlesBody = candlesDeferred.await().getOrNull().orEmpty()
    val candles = repository.parseHyperliquidCandles(candlesBody)
    val high24h = candles.maxOfOrNull { it.high }?.coerceAtLeast(active.markPriceUsd) ?: active.markPriceUsd
    val low24h = candles.minOfOrNull { it.low }?.coerceAtMost(active.markPriceUsd) ?: active.markPriceUsd

    // Pyth replaces the oracle only for SOL_CORE with a finite positive price, while the index
    // stays Hyperliquid's oracle.
    val oracle = if (active.contract.sector == PerpAssetSector.SOL_CORE && pyth != null && pyth.priceUsd.isFinite() && pyth.priceUsd > 0.0) {
        pyth.priceUsd
    } else {
        active.oraclePriceUsd
    }
    val latencyMs = ((System.nanoTime() - pollStart) / 1_000_000L).coerceAtLeast(1L)
    // fundingRate8h turns the percent back into a fraction, e.g. 0.01% becomes 0.0001.
    val snapshot = SolPerpMarketSnapshot(
        markPriceUsd = active.markPriceUsd,
        pythOraclePriceUsd = oracle,
        pythConfidenceUsd = if (active.contract.sector == PerpAssetSector.SOL_CORE && pyth != null) pyth.confidenceUsd else 0.0,
        indexPriceUsd = active.oraclePriceUsd,
        fundingRate8h = active.fundingRate8hPct / 100.0,
        openInterestSol = activeOiUnits,
        openInterestUsd = active.openInterestUsd,
        change24hPct = active.change24hPct,
        high24hUsd = high24h,
        low24hUsd = low24h,
        volume24hUsd = active.volume24hUsd,
        sourceLabel = if (active.contract.sector == PerpAssetSector.SOL_CORE && pyth != null) {
            "Hyperliquid ${active.contract.displaySymbol} + Pyth"
        } else {
            "Hyperliquid ${active.contract.displaySymbol} (${active.contract.sector.label})"
        },
        fetchedAtMs = System.currentTimeMillis(),
        candles = candles,
        timeframe = timeframe,
    )

    // With no SOL price from either source, the active mark is used and the SOL change stays 0.
    val solTruth = if (solPriceUsd > 0.0) solPriceUsd else active.markPriceUsd
    return Result.success(
        SolPerpsRepository.MultiPerpUniverseBundle(
            activeSnapshot = snapshot,
            solReferencePriceUsd = solTruth,
            solChange24hPct = solChange24hPct,
            universeMarkets = markets,
            scanLatencyMs = latencyMs,
        )
    )
}
