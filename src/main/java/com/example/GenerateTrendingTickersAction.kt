/*
 * Builds a callback that passes a topic string to the view model's generateTrendingTickers.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun GenerateTrendingTickersAction(viewModel: MoonPulseViewModel) = { topic: String ->
    viewModel.generateTrendingTickers(topic)
}
