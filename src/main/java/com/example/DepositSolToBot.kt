/*
 * Adapts SOL deposits to a bot into a callback that forwards the amount unchanged to the view
 * model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class DepositSolToBot(
    private val viewModel: MoonPulseViewModel
) : Function1<Double, Unit> {
    override fun invoke(amount: Double) {
        viewModel.depositSolToBot(amount)
    }
}
