/*
 * Builds a callback that passes an alert id to the view model's deleteAlert.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun DeleteAlertAction(viewModel: MoonPulseViewModel) = { id: String -> viewModel.deleteAlert(id) }
