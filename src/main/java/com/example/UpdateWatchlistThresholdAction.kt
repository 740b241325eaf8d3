/*
 * Produces a two-argument lambda that forwards a WatchlistToken and a Double threshold unchanged
 * to updateWatchlistThreshold.
 */
package com.example

import com.example.data.model.WatchlistToken
import com.example.ui.viewmodel.MoonPulseViewModel

fun UpdateWatchlistThresholdAction(viewModel: MoonPulseViewModel) = { token: WatchlistToken, threshold: Double ->
    viewModel.updateWatchlistThreshold(token, threshold)
}
