/*
 * Adapts refreshAll on the held MoonPulseViewModel into a no-argument callback.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class RefreshAllRef(private val receiver: MoonPulseViewModel) : () -> kotlin.Unit {
    override fun invoke() = receiver.refreshAll()
}
