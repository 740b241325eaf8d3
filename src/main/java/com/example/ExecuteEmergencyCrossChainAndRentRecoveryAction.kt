/*
 * Yields a no-argument lambda that invokes executeEmergencyCrossChainAndRentRecovery on the view
 * model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun ExecuteEmergencyCrossChainAndRentRecoveryAction(viewModel: MoonPulseViewModel) = {
    viewModel.executeEmergencyCrossChainAndRentRecovery()
}
