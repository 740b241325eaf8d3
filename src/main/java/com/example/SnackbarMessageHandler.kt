/*
 * Suspending callback that shows each message as a short snackbar on the held host state.
 */
package com.example

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal class SnackbarMessageHandler(private val snackbarHostState: SnackbarHostState): suspend (kotlin.String) -> kotlin.Unit {
    override suspend fun invoke(p0: kotlin.String) {
        // Replace any visible snackbar with the new message
        snackbarHostState.currentSnackbarData?.dismiss()
        // Suspends until this snackbar is dismissed or times out.
        snackbarHostState.showSnackbar(message = p0, duration = SnackbarDuration.Short)
    }
}
