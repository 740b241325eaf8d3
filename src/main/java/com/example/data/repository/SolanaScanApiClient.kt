package com.example.data.repository

/**
 * Pre-trade scans of a Solana token read from chain: its mint and freeze authorities and
 * Token-2022 extensions, and how much of its supply the largest holders own.
 */
object SolanaScanApiClient {
    private val rpc: SolanaRpcRepository by lazy { SolanaRpcRepository() }

    suspend fun auditMintAuthority(mintAddress: String): Result<TokenMintSafety> =
        rpc.checkTokenMintSafety(mintAddress.trim())

    suspend fun auditTokenHolders(mintAddress: String): Result<HolderConcentrationSafety> =
        rpc.checkTopHolderConcentration(mintAddress.trim())
}
