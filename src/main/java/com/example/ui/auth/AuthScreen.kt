/*
 * Renders the sign-in gate as a centered column with a circular emblem, the app title, a
 * terminal-style label chip, a Google sign-in button and an optional error line. Pressing the
 * button clears any earlier error and launches a coroutine that gets a Google account, turns its
 * ID token into a Firebase credential and waits for Firebase sign-in. On success it calls
 * onSignedIn. On failure it stores the exception's message in remembered state, and the screen
 * recomposes to show it in red below the button.
 */
package com.example.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.ui.theme.CrimsonCoral
import com.example.ui.theme.MoonAuroraBgBrush
import com.example.ui.theme.TextPrimary
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.NeonMint

// ============================================================================
// Shared auth-screen visuals — Emblem and terminal label
// ============================================================================

/** Shared auth-screen emblem (img_gem_scanner), cropped to a circle. */
@Composable
private fun AuthScreenEmblem() {
    // Fills whatever space its parent gives it and crops to a circle, so the parent sets the size;
    // AuthScreen wraps it in a 120 dp Box.
    Image(
        painter = painterResource(id = R.drawable.img_gem_scanner),
        contentDescription = stringResource(id = R.string.cd_moonpulse_emblem),
        modifier = Modifier
            .fillMaxSize()
            .clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}

/** Shared auth-screen terminal label chip: "REAL-TIME DEX & SENTIMENT TERMINAL". */
@Composable
private fun AuthScreenTerminalLabel() {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The null description keeps the icon out of accessibility reading, and the label text
        // beside it carries the meaning.
        Icon(
            imageVector = Icons.Rounded.Bolt,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = NeonMint
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "REAL-TIME DEX & SENTIMENT TERMINAL",
            color = NeonMint,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/** Sign-in gate shown while no user is signed in; Firestore work needs the signed-in user. */
@Composable
fun AuthScreen(onSignedIn: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a sign-in still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the last failure message, and null means the error row is not drawn. It survives
    // recomposition but is lost when the screen leaves composition.
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().background(MoonAuroraBgBrush).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(modifier = Modifier.size(120.dp)) { AuthScreenEmblem() }
        Spacer(modifier = Modifier.height(16.dp))
        Text("MoonPulse", color = TextPrimary, style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(8.dp))
        AuthScreenTerminalLabel()
        Spacer(modifier = Modifier.height(32.dp))
        // Clearing the error first hides a stale message while the new attempt runs.
        Button(onClick = {
            error = null
            scope.launch {
                // Both steps sit inside one runCatching, so an exception from the Google step or
                // the Firebase step reaches onFailure. There a missing localized message falls
                // back to a fixed text.
                runCatching {
                    val account = GoogleSignIn.signIn(context)
                    // The ID token goes in as the first argument and the access token is null.
                    // await suspends until the Firebase Task finishes and throws if the Task
                    // failed, which is how a rejected credential reaches onFailure.
                    Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null)).await()
                }.onSuccess { onSignedIn() }
                    .onFailure { error = it.localizedMessage ?: "Google sign-in failed" }
            }
        }) {
            Text("Sign in with Google")
        }
        // The spacer and red text are added only while an error is set, so the column grows by 12
        // dp plus the text height.
        error?.let {
            Spacer(modifier = Modifier.height(12.dp))
            Text(it, color = CrimsonCoral, style = MaterialTheme.typography.bodySmall)
        }
    }
}
