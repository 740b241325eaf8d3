/*
 * Reads the wallet's SOL balance, giving null when the lookup fails.
 */
package com.example.ui.viewmodel

suspend fun fetchSolOrNull(model: MoonPulseViewModel, walletAddr: String): Double? {
    return model.solanaRpcRepo.fetchSolBalance(walletAddr).getOrNull()
}
