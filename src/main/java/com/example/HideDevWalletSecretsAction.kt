/*
 * Captures the view model in a no-argument lambda that calls hideDevWalletSecrets.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun HideDevWalletSecretsAction(viewModel: MoonPulseViewModel) = { viewModel.hideDevWalletSecrets() }
