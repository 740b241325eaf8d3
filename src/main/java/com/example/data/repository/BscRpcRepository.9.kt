package com.example.data.repository

import com.example.data.wallet.SolanaDevWalletManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class BscRpcRepository {

    // Makes sure the EVM wallet holds enough native gas on the destination chain. If it doesn't,
    // SOL is bridged into native gas and the balance is polled until it arrives.
    suspend fun ensureDestinationGasReady(
        walletManager: SolanaDevWalletManager,
        fromSolAddress: String,
        evmAddress: String,
        chainKey: String,
        solPriceUsd: Double,
        availableSolForRefuel: Double,
        solanaRpcRepo: SolanaRpcRepository
    ): Result<Double> = withContext(Dispatchers.IO) {
        val label = chainLabel(chainKey)
        val minGas = minGasReserveNative(chainKey)

        val balanceResult = fetchNativeEvmBalance(evmAddress, chainKey)
        val balanceError = balanceResult.exceptionOrNull()
        // Refuel only proceeds on a confirmed balance, so no SOL is bridged when the gas level is
        // unknown.
        if (balanceError != null) {
            return@withContext Result.failure(
                IllegalStateException("Unable to verify $label native gas balance: ${balanceError.localizedMessage}")
            )
        }
        val currentGas = balanceResult.getOrThrow()
        if (currentGas >= minGas) {
            return@withContext Result.success(currentGas)
        }

        val refuelUsd = if (isBaseChain(chainKey)) 1.8 else 2.5
        // A price of 10 USD or less is replaced by 150, so a zero or missing price still yields a
        // bounded refuel. For example, price 0 gives 2.5 / 150 ≈ 0.0167 SOL.
        val safeSolPrice = if (solPriceUsd > 10.0) solPriceUsd else 150.0
        // Clamped to between 0.012 and 0.06 SOL. Base at 300 USD gives 1.8 / 300 = 0.006, raised
        // to 0.012. Non-Base at 20 USD gives 0.125, capped at 0.06.
        val refuelSol = (refuelUsd / safeSolPrice).coerceIn(0.012, 0.06)
        if (availableSolForRefuel < refuelSol) {
            val gasText = String.format(Locale.US, "%.5f", currentGas)
            val reserveText = String.format(Locale.US, "%.4f", availableSolForRefuel)
            val refuelText = String.format(Locale.US, "%.4f", refuelSol)
            return@withContext Result.failure(
                IllegalStateException(
                    "$label Gas Guard: Wallet has $gasText native gas (< required $minGas) and SOL reserve " +
                        "($reserveText SOL) is too low to auto-refuel $refuelText SOL gas."
                )
            )
        }

        val bridgeRes = if (isBaseChain(chainKey)) {
            bridgeSolToNativeBaseEthGas(walletManager, fromSolAddress, evmAddress, refuelSol, solanaRpcRepo)
        } else {
            bridgeSolToNativeBnbGas(walletManager, fromSolAddress, evmAddress, refuelSol, solanaRpcRepo)
        }
        if (bridgeRes.isFailure) {
            val reason = bridgeRes.exceptionOrNull()?.localizedMessage ?: "No route"
            return@withContext Result.failure(
                IllegalStateException("$label Auto-Gas Refuel bridge failed: $reason")
            )
        }

        // Poll every 3 s for up to 65 s until the bridged gas shows up on-chain.
        val deadline = System.currentTimeMillis() + 65000L
        while (System.currentTimeMillis() < deadline) {
            delay(3000L)
            // A failed balance read counts as 0 and polling continues, instead of aborting while
            // the bridge is in flight.
            val arrivedGas = fetchNativeEvmBalance(evmAddress, chainKey).getOrNull() ?: 0.0
            if (arrivedGas >= minGas) {
                return@withContext Result.success(arrivedGas)
            }
        }

        // A timeout still returns failure even though the bridge tx was already sent.
        val txPrefix = bridgeRes.getOrNull()?.txSignature?.take(10)
        Result.failure(
            IllegalStateException(
                "$label Auto-Gas Refuel tx $txPrefix... sent, waiting for on-chain arrival before buying."
            )
        )
    }
}
