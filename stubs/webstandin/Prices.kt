// Stand-in for the web APIs (part of the local web stand-in): price paths and candles computed from the data file.
package standin

/** One candle; [t] is its start in epoch millis, volumes in USD and in the base token. */
class Candle(val t: Long, val o: Double, val h: Double, val l: Double, val c: Double, val volUsd: Double) {
    val volBase: Double get() = if (c > 0) volUsd / c else 0.0
}

/**
 * A token's price over time, as straight lines between known points: the file's price series
 * (its last point is now, one point per stepSeconds) and, before it, the prices the priceChange
 * windows give (price / (1 + change/100) at now-5m, -1h, -6h, -24h). No price before the pool's creation.
 */
class PriceTrack(val points: List<Pair<Long, Double>>, val startMs: Long) {
    fun at(t: Long): Double {
        if (points.isEmpty()) return 0.0
        if (t <= points.first().first) return points.first().second
        if (t >= points.last().first) return points.last().second
        var i = points.binarySearchBy(t) { it.first }
        if (i >= 0) return points[i].second
        i = -i - 1
        val (t0, p0) = points[i - 1]
        val (t1, p1) = points[i]
        return p0 + (p1 - p0) * (t - t0).toDouble() / (t1 - t0).toDouble()
    }

    /** Open, high, low, close over [from, to): the ends and every known point between. */
    fun ohlc(from: Long, to: Long): DoubleArray {
        val o = at(from)
        val c = at(to)
        var h = maxOf(o, c)
        var l = minOf(o, c)
        for ((t, p) in points) if (t in from until to) { h = maxOf(h, p); l = minOf(l, p) }
        return doubleArrayOf(o, h, l, c)
    }
}

fun Token.track(nowMs: Long): PriceTrack {
    val pts = ArrayList<Pair<Long, Double>>()
    val seriesStart = if (seriesPrices.isNotEmpty()) nowMs - (seriesPrices.size - 1) * seriesStepSec * 1000 else nowMs
    for ((w, len) in WINDOWS.entries.reversed()) {
        val change = priceChange[w] ?: continue
        val t = nowMs - len * 1000
        if (t < seriesStart && change > -100.0) pts += t to priceUsd / (1 + change / 100.0)
    }
    if (seriesPrices.isNotEmpty()) {
        seriesPrices.forEachIndexed { i, p -> pts += (seriesStart + i * seriesStepSec * 1000) to p }
    } else {
        pts += nowMs to priceUsd
    }
    val start = pairCreatedAt.coerceAtMost(nowMs)
    val track = PriceTrack(pts.sortedBy { it.first }, start)
    if (pts.none { it.first < start }) return track
    // Clip at creation: the pool starts at the price the path has then.
    val clipped = listOf(start to track.at(start)) + pts.filter { it.first > start }.sortedBy { it.first }
    return PriceTrack(clipped, start)
}

/** USD traded per second at [ageSec] seconds ago, spread evenly inside each volume window over the time the pool was open. */
fun Token.volumeRate(ageSec: Double): Double {
    val open = this.ageSec
    var prevLen = 0L
    var prevVol = 0.0
    for ((w, len) in WINDOWS) {
        val v = volume[w] ?: 0.0
        if (ageSec <= len) {
            val span = minOf(len, open) - minOf(prevLen, open)
            return if (span > 0) ((v - prevVol) / span).coerceAtLeast(0.0) else 0.0
        }
        prevLen = len
        prevVol = v
    }
    return (prevVol / minOf(prevLen, open)).coerceAtLeast(0.0)
}

/**
 * [limit] candles of [intervalSec], aligned to the interval, the last one holding [endMs]
 * (the one in progress when endMs is now), oldest first; none before [track]'s start.
 */
fun candles(track: PriceTrack, intervalSec: Long, limit: Int, endMs: Long, nowMs: Long, volRate: (Double) -> Double): List<Candle> {
    val iv = intervalSec * 1000
    val last = Math.floorDiv(endMs.coerceAtMost(nowMs), iv) * iv
    val out = ArrayList<Candle>()
    for (k in (limit - 1) downTo 0) {
        val s = last - k * iv
        val e = minOf(s + iv, nowMs)
        if (e <= track.startMs || e <= s) continue
        val from = maxOf(s, track.startMs)
        val (o, h, l, c) = track.ohlc(from, e).let { listOf(it[0], it[1], it[2], it[3]) }
        val mid = (from + e) / 2
        val vol = volRate((nowMs - mid) / 1000.0) * (e - from) / 1000.0
        out += Candle(s, o, h, l, c, vol)
    }
    return out
}

fun Token.candles(intervalSec: Long, limit: Int, nowMs: Long, endMs: Long = nowMs): List<Candle> =
    candles(track(nowMs), intervalSec, limit, endMs, nowMs) { volumeRate(it) }

/** Price [ageSec] ago on the token's path. */
fun Token.priceAgo(ageSec: Long, nowMs: Long): Double = track(nowMs).at(nowMs - ageSec * 1000)

/** Percent change over the window, from the path (equals the file's priceChange where given). */
fun Token.change(window: String, nowMs: Long): Double {
    priceChange[window]?.let { if (seriesPrices.isEmpty()) return it }
    val then = priceAgo(WINDOWS[window] ?: 86_400L, nowMs)
    return if (then > 0) (priceUsd / then - 1) * 100 else 0.0
}
