/*
 * Captures the view model in a no-argument lambda that calls dismissDayTradeErrorNotice.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun DismissDayTradeErrorNoticeAction(viewModel: MoonPulseViewModel) = {
    viewModel.dismissDayTradeErrorNotice()
}
