/*
 * Chooses between paper simulation and live SOL perp execution, each with a label.
 */
package com.example.data.model

enum class PerpsExecutionMode(val label: String) {
    PAPER_SIMULATION("Paper Sim"),
    LIVE_SOL_PERPS("Live SOL")
}
