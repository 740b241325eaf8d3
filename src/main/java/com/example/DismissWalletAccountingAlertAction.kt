/*
 * Captures the view model in a no-argument lambda that calls dismissWalletAccountingAlert.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun DismissWalletAccountingAlertAction(viewModel: MoonPulseViewModel) = { viewModel.dismissWalletAccountingAlert() }
