package com.example.ui.components

/**
 * isUser separates the asker's lines from support replies.
 */
data class MoonPotSupportMsg(
    val id: String,
    val isUser: Boolean,
    val text: String
)
