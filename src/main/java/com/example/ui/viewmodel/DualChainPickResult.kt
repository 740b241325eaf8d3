/*
 * Holds an optional picked market item with its integer, plus the pre-buy audit, which is present
 * even when nothing is picked.
 */
package com.example.ui.viewmodel

import com.example.data.model.DualChainPreBuyAudit
import com.example.data.model.MemecoinMarketItem

import kotlin.Pair

data class DualChainPickResult(
    val picked: Pair<MemecoinMarketItem, Int>?,
    val audit: DualChainPreBuyAudit
)
