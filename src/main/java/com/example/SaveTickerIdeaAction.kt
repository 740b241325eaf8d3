/*
 * Produces a lambda that passes a GeneratedTickerConcept to saveTickerIdea on the view model
 * captured at build time.
 */
package com.example

import com.example.data.model.GeneratedTickerConcept
import com.example.ui.viewmodel.MoonPulseViewModel

fun SaveTickerIdeaAction(viewModel: MoonPulseViewModel) = { idea: GeneratedTickerConcept ->
    viewModel.saveTickerIdea(idea)
}
