/*
 * Looks up the wallet's holding of the chosen token, turning a failed lookup into null.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.repository.SplTokenHolding

suspend fun fetchHoldingOrNull(model: MoonPulseViewModel, walletAddr: String, pickedToken: MemecoinMarketItem): SplTokenHolding? {
    return model.solanaRpcRepo.fetchSplTokenHolding(walletAddr, pickedToken.tokenAddress).getOrNull()
}
