/*
 * Immutable snapshot of outside readings: numeric values default to null, lists and the address
 * set to empty, and highRiskMintAddresses collapses duplicate addresses into one entry.
 */
package com.example.data.model

data class ExternalOracleSnapshot(
    val fearGreedValue: Int? = null,
    val fearGreedLabel: String = "Unavailable",
    val globalMarketCapChange24hPct: Double? = null,
    val rugCheckSummaries: List<String> = emptyList(),
    val highRiskMintAddresses: Set<String> = emptySet(),
    val externalAiPeerSummary: String = "",
    val sourcesQueried: List<String> = emptyList()
)
