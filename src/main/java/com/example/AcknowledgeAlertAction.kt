/*
 * Builds a callback that passes an alert id to the view model's acknowledgeAlert.
 */
package com.example

import com.example.ui.viewmodel.MoonPulseViewModel

fun AcknowledgeAlertAction(viewModel: MoonPulseViewModel) = { id: String -> viewModel.acknowledgeAlert(id) }
