/*
 * Forwards a string argument to movePositionToBreakeven on the held view model as a callback.
 */
package com.example

import com.example.ui.viewmodel.SolPerpsViewModel

internal class MovePositionToBreakevenRef(private val receiver: SolPerpsViewModel) : (kotlin.String) -> kotlin.Unit {
    override fun invoke(p0: kotlin.String) = receiver.movePositionToBreakeven(p0)
}
