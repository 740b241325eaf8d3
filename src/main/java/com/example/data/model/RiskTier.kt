/*
 * Four risk tiers, each carrying a human-readable label string.
 */
package com.example.data.model

enum class RiskTier(val label: String) {
    HEALTHY("Healthy Liq"),
    VOLATILE("High Velocity"),
    MICRO_SPEC("Micro Cap"),
    THIN_LIQ("Thin Liquidity")
}
