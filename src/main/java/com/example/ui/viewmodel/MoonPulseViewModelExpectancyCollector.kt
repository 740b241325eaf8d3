/*
 * Turns each emitted list of day-trade positions into a paper strategy expectancy report and
 * forwards it, so every upstream list yields one report, in order.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition
import com.example.data.model.StrategyExpectancyReport
import kotlinx.coroutines.flow.FlowCollector

class MoonPulseViewModelExpectancyCollector(
    private val downstream: FlowCollector<StrategyExpectancyReport>
) : FlowCollector<List<DayTradePosition>> {
    override suspend fun emit(value: List<DayTradePosition>) {
        val report = DayTraderEngine.computePaperStrategyExpectancy(value)
        downstream.emit(report)
    }
}
