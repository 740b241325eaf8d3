// Stand-in for Firebase App Check (com.google.firebase.appcheck; Firebase is not served here): it
// keeps the provider factory the app installs. No attestation service is reached.
package com.google.firebase.appcheck

import com.google.firebase.FirebaseApp

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor(val app: FirebaseApp) {
    @Volatile
    var installedProviderFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        installedProviderFactory = factory
    }

    companion object {
        private var instance: FirebaseAppCheck? = null

        /** App Check of the default app; the default app must be initialized first. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAppCheck {
            val app = FirebaseApp.getInstance()
            return instance?.takeIf { it.app === app } ?: FirebaseAppCheck(app).also { instance = it }
        }
    }
}
