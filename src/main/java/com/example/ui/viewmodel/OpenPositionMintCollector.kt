/*
 * On each emitted position list, gathers the addresses of unclosed positions that pass Solana
 * address validation and hands them to the repository.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition
import com.example.data.wallet.SolanaCrypto
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the live WebSocket repository aligned with the mints of open positions. */
internal class OpenPositionMintCollector(private val viewModel: MoonPulseViewModel) : FlowCollector<List<DayTradePosition>> {
    override suspend fun emit(value: List<DayTradePosition>) {
        // toSet drops duplicates when several open positions share a mint, and an empty list
        // yields an empty set.
        val solOpenMints = value.asSequence()
            .filter { !it.isClosed && SolanaCrypto.isValidSolanaAddress(it.tokenAddress) }
            .map { it.tokenAddress }
            .toSet()
        viewModel.liveWsRepo.updateOpenPositionMints(solOpenMints)
    }
}
