/*
 * Produces a lambda that forwards a ticker idea id to deleteTickerIdea on the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun DeleteTickerIdeaAction(viewModel: MoonPulseViewModel) = { id: String ->
    viewModel.deleteTickerIdea(id)
}
