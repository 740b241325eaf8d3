/*
 * Result of checking a token mint: an overall safe flag, active mint and freeze authorities,
 * Token-2022 extension findings and an optional reason.
 */
package com.example.data.repository

data class TokenMintSafety(
    val isSafe: Boolean,
    val mintAuthorityActive: Boolean,
    val freezeAuthorityActive: Boolean,
    // ── Advanced Token-2022 extensions ──
    val hasPermanentDelegate: Boolean = false,
    val hasNonTransferable: Boolean = false,
    val hasTransferHook: Boolean = false,
    val transferFeeBps: Int = 0,
    val unsafeReason: String? = null
)
