/*
 * Forwards each search query string unchanged to the view model's query-change handler.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class OnSearchQueryChanged(private val viewModel: MoonPulseViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.onSearchQueryChanged(query)
}
