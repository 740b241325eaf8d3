/*
 * Passes a PerpsVenue straight to the SolPerps view model's venue update as a one-argument
 * function.
 */
package com.example

import com.example.data.model.PerpsVenue
import com.example.ui.viewmodel.SolPerpsViewModel

internal class UpdateVenue(
    private val viewModel: SolPerpsViewModel
) : (PerpsVenue) -> Unit {
    override fun invoke(venue: PerpsVenue) = viewModel.updateVenue(venue)
}
