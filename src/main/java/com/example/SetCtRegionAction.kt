/*
 * Builds a callback that passes a CtRegion value to the view model's setCtRegion.
 */
package com.example

import com.example.data.model.CtRegion
import com.example.ui.viewmodel.MoonPulseViewModel

fun SetCtRegionAction(viewModel: MoonPulseViewModel) = { region: CtRegion -> viewModel.setCtRegion(region) }
