// Stand-in for com.google.firebase.FirebaseApp (Firebase is not served here): the default app of
// this process, created once by initializeApp.
package com.google.firebase

import android.content.Context
import java.util.Base64

class FirebaseApp private constructor(val name: String) {
    /** Key used to name this app's stored files; derived from the app name. */
    val persistenceKey: String
        get() = Base64.getUrlEncoder().withoutPadding().encodeToString(name.toByteArray())

    companion object {
        private const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = linkedMapOf<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(apps) {
            check(DEFAULT_APP_NAME !in apps) { "FirebaseApp name $DEFAULT_APP_NAME already exists!" }
            FirebaseApp(DEFAULT_APP_NAME).also { apps[DEFAULT_APP_NAME] = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(apps) {
            apps[DEFAULT_APP_NAME]
                ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
        }
    }
}
