/*
 * Adapts clearActionBanner on the held view model into a no-argument callback.
 */
package com.example

import com.example.ui.viewmodel.SolPerpsViewModel

internal class ClearActionBannerRef(private val receiver: SolPerpsViewModel) : () -> kotlin.Unit {
    override fun invoke() = receiver.clearActionBanner()
}
