package com.example.core

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.example.BuildConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.recaptcha.RecaptchaAppCheckProviderFactory

private const val TAG = "AppCheckInit"
private const val DEBUG_TOKEN_EXTRA = "FIREBASE_APPCHECK_DEBUG_TOKEN"
private const val DEBUG_STORE_PREFIX = "com.google.firebase.appcheck.debug.store."
private const val DEBUG_SECRET_KEY = "com.google.firebase.appcheck.debug.DEBUG_SECRET"
private const val RECAPTCHA_SITE_KEY_RES = "recaptcha_site_key"

/**
 * Initializes Firebase App Check providers dynamically.
 * In DEBUG builds, it programmatically sets the debug secret from the intent extras onto the SharedPreferences store
 * and installs the Firebase Debug provider factory.
 * In RELEASE builds, it installs the ReCaptcha provider factory using the recaptcha_site_key string
 * resolved by name via Resources; if the value is missing or blank, the initialization is skipped.
 */
fun configureAppCheck(context: Context, intent: Intent?) {
    // Any exception here is only logged, so the app keeps running with no App Check provider
    // installed.
    try {
        // The default app is initialized only when none exists, since initializing the default app
        // a second time throws.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }

        if (BuildConfig.DEBUG) {
            val token = intent?.getStringExtra(DEBUG_TOKEN_EXTRA)
            // Without a token the debug factory is still installed below; only the stored secret
            // is skipped.
            if (!token.isNullOrEmpty()) {
                val firebaseApp = FirebaseApp.getInstance()
                val persistenceKey = firebaseApp.persistenceKey
                // The store name is the prefix plus this app's persistence key, so each Firebase
                // app has its own file.
                val prefs: SharedPreferences = context.getSharedPreferences(
                    "$DEBUG_STORE_PREFIX$persistenceKey",
                    Context.MODE_PRIVATE
                )
                // commit() writes synchronously, so the secret is stored before the debug factory
                // is installed.
                prefs.edit().putString(DEBUG_SECRET_KEY, token).commit()
                Log.d(TAG, "App Check debug secret configured.")
            } else {
                Log.w(TAG, "No debug token found in Intent extra.")
            }
            FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                DebugAppCheckProviderFactory.getInstance() as AppCheckProviderFactory
            )
            Log.d(TAG, "DebugAppCheckProviderFactory installed.")
        } else {
            // Resolve the reCAPTCHA site key resource by name
            val resId = context.resources.getIdentifier(RECAPTCHA_SITE_KEY_RES, "string", context.packageName)
            // getIdentifier returns 0 when no string resource has this name.
            if (resId != 0) {
                val siteKey = context.getString(resId)
                // A blank key leaves release builds with no provider installed.
                if (siteKey.isNotBlank()) {
                    FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                        RecaptchaAppCheckProviderFactory.getInstance(siteKey) as AppCheckProviderFactory
                    )
                    Log.d(TAG, "RecaptchaAppCheckProviderFactory installed.")
                } else {
                    Log.e(TAG, "recaptcha_site_key resource string is blank.")
                }
            } else {
                 Log.e(TAG, "recaptcha_site_key string resource not found.")
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to initialize Firebase App Check", e)
    }
}
