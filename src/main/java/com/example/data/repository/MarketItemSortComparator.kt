package com.example.data.repository

import com.example.data.model.MemecoinMarketItem

/**
 * Items with an icon first, then Solana items, then the most liquid.
 */
class MarketItemSortComparator : Comparator<MemecoinMarketItem> by LiquidityUsdThenComparator(
    SolanaChainThenComparator(IconUrlDescendingComparator<MemecoinMarketItem>())
)
