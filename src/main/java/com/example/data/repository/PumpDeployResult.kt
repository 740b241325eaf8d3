/*
 * Bundles a deploy's mint address, transaction signature and metadata URI.
 */
package com.example.data.repository

data class PumpDeployResult(
    val mintAddress: String,
    val txSignature: String,
    val metadataUri: String
)
