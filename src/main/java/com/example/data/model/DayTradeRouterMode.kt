/*
 * Router modes for day trades; all three share the pool parameter "auto" and differ in label,
 * feeBps and defaultPrioritySol.
 */
package com.example.data.model

enum class DayTradeRouterMode(val label: String, val poolParam: String, val feeBps: Int, val defaultPrioritySol: Double) {
    ULTRA_LOW_FEE("Ultra-Low Fee Direct", "auto", 6, 0.000015),
    MULTI_DEX_FAST("Fast Multi-DEX Auto", "auto", 10, 0.000030),
    JITO_ANTI_MEV("Jito Anti-MEV Fast", "auto", 15, 0.000080)
}
