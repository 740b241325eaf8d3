/*
 * Produces a lambda that forwards a string identifier to blacklistTokenByAddressOrSymbol on the
 * view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun BlacklistTokenByAddressOrSymbolAction(viewModel: MoonPulseViewModel) = { identifier: String ->
    viewModel.blacklistTokenByAddressOrSymbol(identifier)
}
