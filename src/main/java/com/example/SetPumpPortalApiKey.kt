/*
 * Adapts setting the PumpPortal API key into a callback that forwards the key string to the view
 * model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SetPumpPortalApiKey(
    private val viewModel: MoonPulseViewModel
) : Function1<String, Unit> {
    override fun invoke(key: String) {
        viewModel.setPumpPortalApiKey(key)
    }
}
