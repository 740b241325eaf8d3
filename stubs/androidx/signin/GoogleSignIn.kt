// Stand-in for Google Sign-In on the device (a sign-in service, not served here): the device's
// Google account is "picked" and its ID token handed back, which the Firebase Auth stand-in turns
// into a signed-in user. The token is derived from the device id, so the same device signs in as
// the same user.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.provider.Settings

class GoogleSignInAccount internal constructor(val idToken: String?)

object GoogleSignIn {
    fun signIn(context: Context): GoogleSignInAccount {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "device"
        return GoogleSignInAccount("google-id-token:${context.packageName}:$deviceId")
    }
}
