/*
 * Top-level reply holding an optional schema version and an optional list of pairs.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexPairsResponse(val schemaVersion: String? = null, val pairs: List<DexPair>? = null)
