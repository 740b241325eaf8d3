package com.example.ui.viewmodel

import com.example.data.model.PerpTimeframe
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpPosition

class SolPerpsEngine {
    private fun <T : Throwable> rethrow(throwable: Throwable): Nothing { throw throwable }

    /**
     * Every field has a default, so a missing bundle becomes a fresh paper-simulation state: 5.0
     * paper SOL, default config, no positions, M1.
     */
    data class PersistedSolPerpsBundle(
        val mode: PerpsExecutionMode = PerpsExecutionMode.PAPER_SIMULATION,
        val paperAvailableSol: Double = 5.0,
        val config: SolPerpConfig = SolPerpConfig(),
        val positions: List<SolPerpPosition> = emptyList(),
        val timeframe: PerpTimeframe = PerpTimeframe.M1
    )

    /**
     * Defaults of zero, null and false mean the tick released no collateral, realized nothing,
     * closed nothing and triggered no exit.
     */
    data class PositionTickOutcome(
        val updatedPosition: SolPerpPosition,
        val releasedCollateralSol: Double = 0.0,
        val realizedDeltaSol: Double = 0.0,
        val eventMessage: String? = null,
        val closedNow: Boolean = false,
        val triggeredExitFraction: Double = 0.0,
        val triggeredExitReason: String? = null
    )
}
