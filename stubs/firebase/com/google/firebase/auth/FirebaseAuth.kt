// Stand-in for Firebase Authentication (com.google.firebase.auth; Firebase is not served here): a
// plain sign-in state for the app process. No one is signed in until signInWithCredential is
// called with a Google credential; the user's uid is derived from the credential's ID token, so
// the same token always gives the same uid. signOut() clears the user.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken
        if (token.isNullOrBlank()) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential has no ID token."))
        }
        val uid = UUID.nameUUIDFromBytes(token.toByteArray()).toString().replace("-", "").take(28)
        val user = FirebaseUser(uid, credential.provider)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

open class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(PROVIDER_ID, idToken)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String, providerId: String) {
    val email: String? = null
    val isEmailVerified: Boolean = false
    val tenantId: String? = null
    val providerData: List<UserInfo> = listOf(UserInfo(providerId, email))
}

class UserInfo internal constructor(val providerId: String, val email: String?)

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
