/*
 * Names the two trade sides, each labelled with its own name.
 */
package com.example.data.model

enum class PerpSide(val label: String) {
    LONG("LONG"),
    SHORT("SHORT")
}
