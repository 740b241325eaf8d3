/*
 * Adapts updateGatewayUrl into a callback that forwards its string argument to the view model.
 */
package com.example

import com.example.ui.viewmodel.SolPerpsViewModel

internal class UpdateGatewayUrlRef(private val receiver: SolPerpsViewModel) : (kotlin.String) -> kotlin.Unit {
    override fun invoke(p0: kotlin.String) = receiver.updateGatewayUrl(p0)
}
