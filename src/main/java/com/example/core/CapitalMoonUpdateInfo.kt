/*
 * Carries an update's tag, download URL and title; mandatory defaults true.
 */
package com.example.core

data class CapitalMoonUpdateInfo(
    val latestTag: String,
    val downloadUrl: String,
    val title: String,
    val mandatory: Boolean = true
)
