/*
 * Checks, under Robolectric, that configuring App Check with an intent carrying a debug token
 * extra leaves the debug provider factory installed on the App Check instance.
 */
package com.example.core

import android.content.Intent
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppCheckHelperTest {
    @Test
    fun debugBuildInstallsTheDebugProviderFactory() {
        configureAppCheck(RuntimeEnvironment.getApplication(), Intent().putExtra("FIREBASE_APPCHECK_DEBUG_TOKEN", "debug-token"))

        // assertSame compares identity, so the installed factory must be the shared debug instance
        // itself.
        assertSame(DebugAppCheckProviderFactory.getInstance(), FirebaseAppCheck.getInstance().installedProviderFactory)
    }
}
