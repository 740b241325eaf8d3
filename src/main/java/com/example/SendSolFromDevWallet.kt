/*
 * Adapts sending SOL from the dev wallet into a callback that forwards recipient and amount, in
 * that order, to the view model.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

internal class SendSolFromDevWallet(
    private val viewModel: MoonPulseViewModel
) : Function2<String, Double, Unit> {
    override fun invoke(recipient: String, amount: Double) {
        viewModel.sendSolFromDevWallet(recipient, amount)
    }
}
