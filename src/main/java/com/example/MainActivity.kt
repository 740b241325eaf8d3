package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import com.example.core.AppCrashGuard
import com.example.core.NotificationHelper
import com.example.core.configureAppCheck
import java.util.Locale

class MainActivity : FragmentActivity() {
    /** The intent that opened (or reopened) the activity; its extra_open_destination picks the tab. */
    private val openIntent = mutableStateOf<Intent?>(null)

    /**
     * The base context is wrapped with a US-locale configuration before super, so this activity's
     * resources resolve in US English whatever the device language.
     */
    override fun attachBaseContext(newBase: Context) {
        Locale.setDefault(Locale.US)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale.US)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reapplied before super so default-locale formatting during creation follows US rules.
        Locale.setDefault(Locale.US)
        super.onCreate(savedInstanceState)
        AppCrashGuard.install(this)
        // Keep app screenshots out of the recents screen (API 33+).
        if (Build.VERSION.SDK_INT >= 33) {
            // Wrapped so a failure here does not stop the activity from starting.
            runCatching { setRecentsScreenshotEnabled(false) }
        }
        configureAppCheck(this, intent)
        // A failure creating the notification channel is swallowed so the UI still loads.
        runCatching { NotificationHelper.ensureChannel(this) }
        // From API 33 posting alerts needs the runtime permission; the user is asked at start.
        if (Build.VERSION.SDK_INT >= 33 && !NotificationHelper.hasNotificationPermission(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        openIntent.value = intent
        enableEdgeToEdge()
        setContent {
            RadarApp(openIntent.value)
        }
    }

    // A notification tap reuses a running MainActivity (CLEAR_TOP with SINGLE_TOP).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openIntent.value = intent
    }

    private companion object {
        const val REQUEST_NOTIFICATIONS = 1001
    }
}
