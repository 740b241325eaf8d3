/*
 * Outcome of a trade spend check: allowed, or blocked with a reason.
 */
package com.example.data.security

sealed interface TradeSpendCheckResult {
    data object Allowed : TradeSpendCheckResult
    data class Blocked(val reason: String) : TradeSpendCheckResult
}
