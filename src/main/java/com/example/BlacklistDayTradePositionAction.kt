/*
 * Wraps the view model in a lambda that takes a DayTradePosition and forwards it to
 * blacklistDayTradePosition.
 */
package com.example

import com.example.data.model.DayTradePosition
import com.example.ui.viewmodel.MoonPulseViewModel

fun BlacklistDayTradePositionAction(viewModel: MoonPulseViewModel) = { position: DayTradePosition ->
    viewModel.blacklistDayTradePosition(position)
}
