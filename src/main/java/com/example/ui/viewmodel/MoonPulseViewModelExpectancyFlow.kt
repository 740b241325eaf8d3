/*
 * Exposes position lists as expectancy reports: each collect call collects the upstream anew and
 * routes every list through the expectancy collector, which computes and forwards the report.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition
import com.example.data.model.StrategyExpectancyReport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoonPulseViewModelExpectancyFlow(
    private val upstream: Flow<List<DayTradePosition>>
) : Flow<StrategyExpectancyReport> {
    override suspend fun collect(collector: FlowCollector<StrategyExpectancyReport>) {
        upstream.collect(MoonPulseViewModelExpectancyCollector(collector))
    }
}
