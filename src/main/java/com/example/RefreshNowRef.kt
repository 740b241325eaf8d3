/*
 * Adapts refreshNow on the held view model into a no-argument callback.
 */
package com.example

import com.example.ui.viewmodel.SolPerpsViewModel

internal class RefreshNowRef(private val receiver: SolPerpsViewModel) : () -> kotlin.Unit {
    override fun invoke() = receiver.refreshNow()
}
