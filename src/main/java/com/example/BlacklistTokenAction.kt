/*
 * Gives back a lambda that hands a MemecoinMarketItem to the view model's blacklistToken.
 */
package com.example

import com.example.data.model.MemecoinMarketItem
import com.example.ui.viewmodel.MoonPulseViewModel

fun BlacklistTokenAction(viewModel: MoonPulseViewModel) = { item: MemecoinMarketItem ->
    viewModel.blacklistToken(item)
}
