/*
 * Combines the input flows and, on each new combination, hands their latest values to the radar
 * combiner, which emits the filtered data to whoever collects this flow.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.emitAll

class MoonPulseViewModelRadarFlow(
    private val flows: Array<Flow<*>>,
    model: MoonPulseViewModel
) : Flow<RadarFilteredData> {
    private val combiner = MoonPulseViewModelRadarCombiner(model)

    override suspend fun collect(collector: FlowCollector<RadarFilteredData>) {
        collector.emitAll(
            combineTransform<Any?, RadarFilteredData>(*flows) { os -> combiner.invoke(this, os) }
        )
    }
}
