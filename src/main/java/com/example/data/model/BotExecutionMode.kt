/*
 * Defines two execution modes, each paired with a display label and badge text.
 */
package com.example.data.model

enum class BotExecutionMode(val label: String, val badge: String) {
  SIMULATION_CURVE("Pro Simulation (Live Curve)", "SIM ENGINE"),
  PUMP_PORTAL_LIVE("Live Multi-Platform API", "LIVE SOL")
}
