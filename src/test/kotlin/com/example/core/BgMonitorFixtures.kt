package com.example.core

import android.content.Context
import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTradeRouterMode
import com.example.data.model.DayTradeStatus
import com.example.data.model.WatchlistToken
import com.example.data.security.SecurityVaultManager
import com.example.ui.viewmodel.DayTraderEngine
import com.example.widget.WidgetStateStore
import standin.parseJson
import standin.toJson
import java.io.File

/**
 * Shared set-up for the background monitor and widget tests: a copy of the stand-in's sample data
 * in which FROGGY has jumped from its watched price past its 20 % alert threshold, the watchlist
 * entry for it as the app saves it for the background pass, and one open day-trade position in it.
 */
object BgMonitorFixtures {
    const val FROGGY = "GRgQcExEfv61Cwr3cVgV7fhP8QbuQvCMHyPeH7WQD9iN"
    const val FROGGY_WATCHED_PRICE = 0.00371
    const val FROGGY_JUMPED_PRICE = 0.0052
    const val ALERT_SPIKE_PCT = 20.0

    /** The sample data with FROGGY's price (and its 5-minute change) moved up. */
    @Suppress("UNCHECKED_CAST")
    fun writeDataFile(dir: File): File {
        val sample = File("stubs/webstandin/sample-data.json").readText()
        val root = parseJson(sample) as MutableMap<String, Any?>
        val tokens = (root["tokens"] as List<Any?>).map { t ->
            val token = (t as Map<String, Any?>).toMutableMap()
            if (token["address"] == FROGGY) {
                token["priceUsd"] = FROGGY_JUMPED_PRICE
                token["priceChange"] = (token["priceChange"] as Map<String, Any?>) + ("m5" to 40.2)
            }
            token
        }
        root["tokens"] = tokens
        return File(dir, "bgmonitor-data.json").apply { writeText(toJson(root)) }
    }

    /** The watchlist the app hands to the background pass (WidgetStateStore's alert config). */
    fun saveWatchedFroggy(context: Context) {
        val watched = WatchlistToken(
            id = "wl-froggy",
            chainId = "solana",
            tokenAddress = FROGGY,
            symbol = "FROGGY",
            name = "Froggy Frog",
            alertSpikePct = ALERT_SPIKE_PCT,
            lastKnownPriceUsd = FROGGY_WATCHED_PRICE
        )
        WidgetStateStore.saveBackgroundAlertConfig(context, liveAlertsEnabled = true, watchlist = listOf(watched))
    }

    /** One open day-trade position in FROGGY bought at the watched price, saved in the vault as the day trader does. */
    fun saveOpenFroggyPosition(context: Context) {
        val position = DayTradePosition(
            id = "pos-froggy",
            symbol = "FROGGY",
            name = "Froggy Frog",
            chainId = "solana",
            dexId = "raydium",
            tokenAddress = FROGGY,
            mode = BotExecutionMode.SIMULATION_CURVE,
            routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
            status = DayTradeStatus.OPEN,
            investedUsd = 100.0,
            investedSol = 0.7,
            entryPriceUsd = FROGGY_WATCHED_PRICE,
            currentPriceUsd = FROGGY_WATCHED_PRICE,
            peakPriceUsd = FROGGY_WATCHED_PRICE,
            priceHistoryUsd = listOf(FROGGY_WATCHED_PRICE),
            confluenceScore = 80
        )
        SecurityVaultManager(context).saveDayTradePositionsJson(DayTraderEngine.encodePositionsJson(listOf(position)))
    }
}
