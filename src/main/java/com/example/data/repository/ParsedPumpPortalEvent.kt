/*
 * Flattens one parsed PumpPortal event into typed fields covering token, trade, market cap,
 * bonding-curve reserves and two event-kind flags.
 */
package com.example.data.repository

data class ParsedPumpPortalEvent(
    val mint: String,
    val symbol: String,
    val txType: String,
    val trader: String,
    val solAmount: Double,
    val marketCapSol: Double,
    val vSolInBondingCurve: Double,
    val vTokensInBondingCurve: Double,
    val isMigration: Boolean,
    val isNewToken: Boolean
)
