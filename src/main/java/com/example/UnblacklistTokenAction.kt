/*
 * Produces a lambda that passes its string argument unchanged to the view model's
 * unblacklistToken.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun UnblacklistTokenAction(viewModel: MoonPulseViewModel) = { normalized: String ->
    viewModel.unblacklistToken(normalized)
}
