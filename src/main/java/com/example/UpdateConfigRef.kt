/*
 * Adapts updateConfig into a callback that hands a SolPerpConfig-to-SolPerpConfig transform
 * unchanged to the view model.
 */
package com.example

import com.example.data.model.SolPerpConfig
import com.example.ui.viewmodel.SolPerpsViewModel

internal class UpdateConfigRef(private val receiver: SolPerpsViewModel) : ((SolPerpConfig) -> SolPerpConfig) -> kotlin.Unit {
    override fun invoke(p0: ((SolPerpConfig) -> SolPerpConfig)) = receiver.updateConfig(p0)
}
