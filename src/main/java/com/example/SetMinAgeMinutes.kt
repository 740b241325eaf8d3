/*
 * Adapts the minimum age setting into a callback that forwards the minutes value, without checks,
 * to the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SetMinAgeMinutes(
    private val viewModel: MoonPulseViewModel
) : Function1<Int, Unit> {
    override fun invoke(minutes: Int) {
        viewModel.setMinAgeMinutes(minutes)
    }
}
