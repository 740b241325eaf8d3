package com.example.data.repository

/**
 * A Solana token account that holds no tokens.
 *
 * @param tokenAccount  Address of the empty token account.
 * @param mintAddress   Mint address of the token this account held.
 * @param programId     Token program owning the account.
 * @param lamports      Lamports held by this account.
 */
data class EmptyTokenAccount(
    val tokenAccount: String,
    val mintAddress: String,
    val programId: String,
    val lamports: Long
)
