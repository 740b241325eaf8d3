package com.example.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PaperTrade
import com.example.ui.components.ChartStyle
import com.example.ui.components.PriceQuoteUnit

// Default callbacks for the token detail bottom sheet that do nothing, and
// read and write helpers for the alert threshold, chart style and quote unit
// state used by the sheet.

private fun emptyAction() = Unit

/**
 * Ignores the trade and both bounds, so nothing happens when a range is submitted.
 */
private fun tradeRangeCallback(trade: PaperTrade, first: Double, second: Double) = Unit

private fun tradeAmountCallback(trade: PaperTrade, solAmount: Double) = Unit

private fun marketItemCallback(item: MemecoinMarketItem) = Unit

private fun marketItemAmountCallback(item: MemecoinMarketItem, solAmount: Double) = Unit

private fun textCallback(value: String) = Unit

/**
 * Reading floatValue during composition subscribes the caller to later writes.
 */
private fun readAlertThreshold(alertThreshold: MutableFloatState): Float = alertThreshold.floatValue

/**
 * Writing floatValue notifies Compose snapshot readers, so any composition that read the threshold
 * through readAlertThreshold recomposes.
 */
private fun writeAlertThreshold(alertThreshold: MutableFloatState, value: Float) {
    alertThreshold.floatValue = value
}

private fun readChartStyle(selectedChartStyle: MutableState<ChartStyle>): ChartStyle = selectedChartStyle.value

/**
 * Same rule as the threshold: compositions that read value recompose after this write.
 */
private fun writeChartStyle(selectedChartStyle: MutableState<ChartStyle>, value: ChartStyle) {
    selectedChartStyle.value = value
}

private fun readQuoteUnit(selectedQuoteUnit: MutableState<PriceQuoteUnit>): PriceQuoteUnit = selectedQuoteUnit.value

private fun writeQuoteUnit(selectedQuoteUnit: MutableState<PriceQuoteUnit>, value: PriceQuoteUnit) {
    selectedQuoteUnit.value = value
}
