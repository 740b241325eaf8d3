/*
 * Captures the view model in a no-argument lambda that calls revealDevWalletSecrets.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun RevealDevWalletSecretsAction(viewModel: MoonPulseViewModel) = { viewModel.revealDevWalletSecrets() }
