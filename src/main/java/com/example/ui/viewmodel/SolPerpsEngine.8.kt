package com.example.ui.viewmodel

import com.example.data.model.PerpAlphaOpportunity
import com.example.data.model.PerpAssetSector
import com.example.data.model.PerpDirectionBias
import com.example.data.model.PerpMarketContract
import com.example.data.model.PerpSide
import com.example.data.model.SolPerpConfig
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Solana perps alpha engine for memecoin and DeFi perp markets.
 */
class SolPerpsEngine {

    fun scoreMemeDefiPerpOpportunity(
        contract: PerpMarketContract,
        markPriceUsd: Double,
        oraclePriceUsd: Double,
        change24hPct: Double,
        fundingRate8hPct: Double,
        openInterestUsd: Double,
        volume24hUsd: Double,
        solChange24hPct: Double,
        recentPriceHistory: List<Double>,
        config: SolPerpConfig,
        candleSideConfirmation: PerpSide?,
        nowMs: Long
    ): PerpAlphaOpportunity {
        // A non-finite or non-positive oracle price is replaced by the mark price, which makes the
        // spread 0% so it passes the spread check. The substituted value is also what gets
        // returned as oraclePriceUsd.
        val safeOracle = if (oraclePriceUsd.isFinite() && oraclePriceUsd > 0.0) oraclePriceUsd else markPriceUsd
        val oracleSpreadPct = if (markPriceUsd > 0.0 && safeOracle > 0.0) {
            abs(markPriceUsd - safeOracle) / safeOracle * 100.0
        } else 99.0

        val velocityPct = if (recentPriceHistory.size >= 3 && recentPriceHistory.first() > 0.0) {
            // The anchor is the eighth-from-last price, or the first price when there are fewer
            // than 8. With 10 prices the anchor is index 2.
            val anchor = recentPriceHistory[maxOf(0, recentPriceHistory.size - 8)]
            if (anchor > 0.0) (markPriceUsd - anchor) / anchor * 100.0 else 0.0
        } else {
            // Without enough history, velocity falls back to an hourly average. For example, +12%
            // over 24h gives 0.5%.
            change24hPct / 24.0
        }
        // Example: +10% against SOL's +4% gives an RS of +6.
        val rsPct = change24hPct - solChange24hPct

        val minVol = if (contract.sector == PerpAssetSector.MEMECOIN) 2_500_000.0 else 1_800_000.0
        val minOi = if (contract.sector == PerpAssetSector.MEMECOIN) 400_000.0 else 500_000.0
        val liquidityPass = volume24hUsd >= minVol && openInterestUsd >= minOi
        val spreadPass = oracleSpreadPct <= config.maxOracleSpreadPct

        var longEdge = 0.0
        var shortEdge = 0.0
        // This list collects reasons for both sides, in the order the signals were checked.
        val longReasons = mutableListOf<String>()

        val liquidityDepthScore = when {
            // The first matching tier wins, and each tier needs both volume and OI to clear it.
            volume24hUsd >= 50_000_000 && openInterestUsd >= 15_000_000 -> 26.0
            volume24hUsd >= 15_000_000 && openInterestUsd >= 5_000_000 -> 22.0
            volume24hUsd >= 5_000_000 && openInterestUsd >= 1_500_000 -> 18.0
            liquidityPass -> 13.0
            else -> 0.0
        }

        // 24h volume turnover relative to open interest
        val oiToVol = if (openInterestUsd > 1.0) volume24hUsd / openInterestUsd else 0.0
        // Example: 30M volume over 10M OI gives a ratio of 3.0, which earns +6.
        val oiVolBonus = when {
            oiToVol >= 3.0 -> 6.0
            oiToVol >= 1.5 -> 3.0
            else -> 0.0
        }

        if (velocityPct >= 0.30) {
            // The turnover bonus goes to whichever side the velocity favours. Velocity within
            // ±0.05 adds nothing.
            longEdge += 34.0 + oiVolBonus
            longReasons.add("Fast surge %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct >= 0.12) {
            longEdge += 26.0 + oiVolBonus
            longReasons.add("Rising impulse %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct >= 0.05) {
            longEdge += 18.0 + oiVolBonus
            longReasons.add("Early bid %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct <= -0.30) {
            shortEdge += 34.0 + oiVolBonus
            longReasons.add("Fast breakdown %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct <= -0.12) {
            shortEdge += 26.0 + oiVolBonus
            longReasons.add("Falling impulse %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct <= -0.05) {
            shortEdge += 18.0 + oiVolBonus
            longReasons.add("Early selloff %+.2f%%".format(Locale.US, velocityPct))
        }

        when {
            // The first match wins. The narrower 2..28 band is tested before the overlapping
            // 0.5..35 band. The fade and bounce branches are reached only for moves beyond 42% or
            // 35%.
            change24hPct in 2.0..28.0 && rsPct >= 1.5 -> {
                longEdge += 22.0
                longReasons.add("RS %+.1f%% vs SOL".format(Locale.US, rsPct))
            }
            change24hPct in 0.5..35.0 && rsPct >= 0.3 -> longEdge += 14.0
            change24hPct in -28.0..-2.0 && rsPct <= -1.5 -> {
                shortEdge += 22.0
                longReasons.add("Weak RS %+.1f%% vs SOL".format(Locale.US, rsPct))
            }
            change24hPct in -35.0..-0.5 && rsPct <= -0.3 -> shortEdge += 14.0
            change24hPct > 42.0 && velocityPct < 0.0 -> {
                shortEdge += 20.0
                longReasons.add("Parabolic fade (%+.0f%% 24h)".format(Locale.US, change24hPct))
            }
            change24hPct < -35.0 && velocityPct > 0.15 -> {
                longEdge += 20.0
                longReasons.add("Capitulation bounce (%+.0f%% 24h)".format(Locale.US, change24hPct))
            }
        }

        when {
            // The stronger funding thresholds are checked first, so only one funding bonus
            // applies.
            fundingRate8hPct <= -0.020 -> {
                longEdge += 18.0
                longReasons.add("Short squeeze funding %.3f%%".format(Locale.US, fundingRate8hPct))
            }
            fundingRate8hPct <= -0.005 -> longEdge += 10.0
            fundingRate8hPct >= 0.030 -> {
                shortEdge += 18.0
                longReasons.add("Crowded longs funding +%.3f%%".format(Locale.US, fundingRate8hPct))
            }
            fundingRate8hPct >= 0.015 -> shortEdge += 8.0
        }

        when (candleSideConfirmation) {
            PerpSide.LONG -> {
                longEdge += 14.0
                // A candle confirmation adds 14 to its side and takes 12 from the opposite side,
                // never going below zero.
                shortEdge = (shortEdge - 12.0).coerceAtLeast(0.0)
                longReasons.add("Candle EMA+VWAP LONG")
            }
            PerpSide.SHORT -> {
                shortEdge += 14.0
                longEdge = (longEdge - 12.0).coerceAtLeast(0.0)
                longReasons.add("Candle EMA+VWAP SHORT")
            }
            null -> {}
        }

        val rawSide = when {
            // A side needs at least 22 edge and an 8-point lead. For example, long 30 vs short 21
            // gives LONG, but long 30 vs short 23 gives null.
            longEdge >= shortEdge + 8.0 && longEdge >= 22.0 -> PerpSide.LONG
            shortEdge >= longEdge + 8.0 && shortEdge >= 22.0 -> PerpSide.SHORT
            else -> null
        }

        val biasedSide = when (config.directionBias) {
            PerpDirectionBias.LONG_ONLY -> if (rawSide == PerpSide.LONG) PerpSide.LONG else null
            PerpDirectionBias.SHORT_ONLY -> if (rawSide == PerpSide.SHORT) PerpSide.SHORT else null
            PerpDirectionBias.BOTH -> rawSide
        }

        // The veto looks only at the side left after the direction bias is applied.
        val fundingVeto = config.enableFundingGuard && biasedSide != null &&
            ((biasedSide == PerpSide.LONG && fundingRate8hPct > config.maxAdverseFunding8hPct) ||
             (biasedSide == PerpSide.SHORT && fundingRate8hPct < -config.maxAdverseFunding8hPct))

        val winningEdge = when (biasedSide) {
            PerpSide.LONG -> longEdge
            PerpSide.SHORT -> shortEdge
            // When no side is picked, the score uses 55% of the stronger edge. Such a result is
            // never approved, since approval needs a side.
            null -> max(longEdge, shortEdge) * 0.55
        }

        val score = if (!liquidityPass || !spreadPass || fundingVeto) {
            minOf(48, (liquidityDepthScore + winningEdge * 0.4).toInt())
        } else {
            (liquidityDepthScore + winningEdge).toInt().coerceIn(0, 99)
        }

        // The configured threshold is clamped into 58..64. For example, 70 becomes 64 and 50
        // becomes 58. Because of this floor, a gated score (capped at 48) can never be approved.
        val minScore = minOf(config.minConfluenceScore, 64).coerceAtLeast(58)
        val approved = liquidityPass && spreadPass && !fundingVeto && biasedSide != null && score >= minScore

        // Vetoes are reported in priority order: spread, then liquidity, then funding.
        val edgeType = when {
            !spreadPass -> "SPREAD VETO"
            !liquidityPass -> "THIN LIQ"
            fundingVeto -> "FUNDING VETO"
            // The squeeze labels use their own funding thresholds, separate from the veto limit.
            approved && biasedSide == PerpSide.LONG && fundingRate8hPct <= -0.015 -> "SQUEEZE LONG"
            approved && biasedSide == PerpSide.SHORT && fundingRate8hPct >= 0.025 -> "SQUEEZE SHORT"
            approved && biasedSide == PerpSide.LONG -> "ALPHA LONG"
            approved && biasedSide == PerpSide.SHORT -> "ALPHA SHORT"
            else -> "WATCHING"
        }

        val summary = when {
            !spreadPass ->
                "Oracle spread %.2f%% > %.2f%% cap".format(Locale.US, oracleSpreadPct, config.maxOracleSpreadPct)
            !liquidityPass ->
                "24h Vol $%.1fM / OI $%.1fM below grade".format(Locale.US, volume24hUsd / 1e6, openInterestUsd / 1e6)
            fundingVeto ->
                "Funding %.3f%% blocked by guard".format(Locale.US, fundingRate8hPct)
            // Only the first three collected reasons are shown.
            longReasons.isNotEmpty() -> longReasons.take(3).joinToString(" • ")
            else ->
                "24h %+.1f%% • OI $%.1fM • awaiting impulse".format(Locale.US, change24hPct, openInterestUsd / 1e6)
        }

        // Per-side scores ignore the direction bias and the veto. They apply an 18-point funding
        // penalty instead, and are capped at 44 when gated.
        val longScoreOut = if (!liquidityPass || !spreadPass) {
            minOf(44, (liquidityDepthScore + longEdge * 0.4).toInt())
        } else {
            (liquidityDepthScore + longEdge -
                (if (config.enableFundingGuard && fundingRate8hPct > config.maxAdverseFunding8hPct) 18.0 else 0.0)
            ).toInt().coerceIn(0, 99)
        }
        val shortScoreOut = if (!liquidityPass || !spreadPass) {
            minOf(44, (liquidityDepthScore + shortEdge * 0.4).toInt())
        } else {
            (liquidityDepthScore + shortEdge -
                (if (config.enableFundingGuard && fundingRate8hPct < -config.maxAdverseFunding8hPct) 18.0 else 0.0)
            ).toInt().coerceIn(0, 99)
        }

        val longReasonText = run {
            val lr = mutableListOf<String>()
            if (fundingRate8hPct <= -0.005) lr.add("Short-squeeze funding %.3f%%".format(Locale.US, fundingRate8hPct))
            if (velocityPct > 0.04) lr.add("Vel %+.2f%%".format(Locale.US, velocityPct))
            if (rsPct > 0.5) lr.add("RS %+.1f%% vs SOL".format(Locale.US, rsPct))
            if (lr.isEmpty()) lr.add("24h %+.1f%% • OI $%.1fM".format(Locale.US, change24hPct, openInterestUsd / 1e6))
            lr.take(3).joinToString(" • ")
        }
        val shortReasonText = run {
            val sr = mutableListOf<String>()
            if (fundingRate8hPct >= 0.015) sr.add("Crowded longs +%.3f%%".format(Locale.US, fundingRate8hPct))
            if (velocityPct < -0.04) sr.add("Vel %+.2f%%".format(Locale.US, velocityPct))
            if (rsPct < -0.5) sr.add("Weak RS %+.1f%% vs SOL".format(Locale.US, rsPct))
            if (change24hPct > 35.0) sr.add("Overextended %+.0f%% fade".format(Locale.US, change24hPct))
            if (sr.isEmpty()) sr.add("24h %+.1f%% • OI $%.1fM".format(Locale.US, change24hPct, openInterestUsd / 1e6))
            sr.take(3).joinToString(" • ")
        }

        return PerpAlphaOpportunity(
            contract = contract,
            markPriceUsd = markPriceUsd,
            oraclePriceUsd = safeOracle,
            change24hPct = change24hPct,
            fundingRate8hPct = fundingRate8hPct,
            openInterestUsd = openInterestUsd,
            volume24hUsd = volume24hUsd,
            oracleSpreadPct = oracleSpreadPct,
            velocityPct = velocityPct,
            relativeStrengthVsSolPct = rsPct,
            bestSide = biasedSide,
            score = score,
            edgeType = edgeType,
            reason = summary,
            approved = approved,
            updatedAtMs = nowMs,
            longScore = longScoreOut,
            shortScore = shortScoreOut,
            longReason = longReasonText,
            shortReason = shortReasonText
        )
    }
}
