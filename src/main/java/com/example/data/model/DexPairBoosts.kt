/*
 * Holds a pair's optional boost count, which stays null when the JSON omits it.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexPairBoosts(val active: Int? = null)
