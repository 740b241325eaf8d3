package com.example.data.repository

import com.example.data.model.MemecoinMarketItem

/** A token in a scouting snapshot is the radar's market item. */
typealias TrendingToken = MemecoinMarketItem
