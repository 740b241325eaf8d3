/*
 * Comparator that sorts pairs by their Double second value, largest first.
 */
package com.example.data.repository

internal val runnerMintScoreDescending = compareByDescending<Pair<Any?, Double>> { it.second }
