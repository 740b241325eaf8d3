package com.example

import com.example.ui.viewmodel.SolPerpsViewModel

/**
 * Bound function object that calls resetCurrentModeHistoryAndStats on the view model.
 */
private class ResetCurrentModeHistoryAndStatsRef(private val receiver: SolPerpsViewModel) : () -> kotlin.Unit {
    override fun invoke() = receiver.resetCurrentModeHistoryAndStats()
}
