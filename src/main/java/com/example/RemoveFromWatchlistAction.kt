/*
 * Builds a callback that passes an id string to the view model's removeFromWatchlist.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun RemoveFromWatchlistAction(viewModel: MoonPulseViewModel) = { id: String ->
    viewModel.removeFromWatchlist(id)
}
