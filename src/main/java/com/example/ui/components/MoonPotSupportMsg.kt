package com.example.ui.components

/**
 * fromUser separates the asker's lines from support replies.
 */
data class MoonPotSupportMsg(
    val id: String,
    val fromUser: Boolean,
    val text: String
)
