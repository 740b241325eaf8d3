package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Live diagnostic trail only for non-blank banner strings. */
internal class BannerMessageCollector(private val viewModel: MoonPulseViewModel) : FlowCollector<String> {
    /**
     * Empty or whitespace-only strings are dropped; repeated banners are recorded every time.
     */
    override suspend fun emit(value: String) {
        if (value.isNotBlank()) {
            viewModel.recordLiveDiagnosticEvent("BANNER", value)
        }
    }
}
