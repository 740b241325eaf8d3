package com.example.ui.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Records error notices as live diagnostic events, once per distinct message. */
internal class ErrorNoticeCollector(
    private val prevErr: Ref.ObjectRef<String?>,
    private val viewModel: MoonPulseViewModel
) : FlowCollector<String?> {
    /**
     * Only changes are recorded: "A", "A", null, "A" records "A" twice.
     */
    override suspend fun emit(value: String?) {
        when {
            value != null && value.isNotBlank() && value != prevErr.element -> {
                prevErr.element = value
                viewModel.recordLiveDiagnosticEvent("ERROR_NOTICE", value)
            }
            // A null or blank value clears the memory, so the same message is recorded again after
            // it.
            value == null || value.isBlank() -> prevErr.element = null
            else -> { /* same non-null message already recorded */ }
        }
    }
}
