package com.example.core

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import com.example.MainActivity
import com.example.widget.WidgetStateStore
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import launcher.jobParameters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.WebStandIn
import java.time.Duration

/**
 * The background monitor joined to the app: the app's start schedules the periodic spike job and
 * starts the foreground monitor service, which goes foreground and runs monitor passes; one run of
 * the spike job (a monitor pass) posts the watchlist spike notification and writes the widget snapshot. Web answers come from the stand-in, on data in
 * which the watched FROGGY has jumped past its alert threshold.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundMonitorTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var standIn: WebStandIn
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        standIn = WebStandIn.start(BgMonitorFixtures.writeDataFile(tmp.root))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() {
        Firebase.auth.signOut()
        standIn.stop()
    }

    @Test fun appStartSchedulesThePeriodicJobAndStartsTheMonitorService() {
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("token", null))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val js = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val job = js.allPendingJobs.singleOrNull { it.service.className == MoonPulseSpikeJobService::class.java.name }
        assertNotNull("pending jobs: ${js.allPendingJobs.map { it.service }}", job)
        assertTrue(job!!.isPeriodic)
        assertEquals(15 * 60 * 1000L, job.intervalMillis)

        val started = shadowOf(app).nextStartedService
        assertNotNull("no service started", started)
        assertEquals(MoonPulseBackgroundMonitorService::class.java.name, started.component?.className)

        // The view model keeps the widget snapshot written for the widget and the background pass.
        assertTrue(WidgetStateStore.loadSnapshot(app).lastUpdatedMs > 0L)
    }

    @Test fun theStartedMonitorServiceGoesForegroundAndItsPassPostsTheSpike() {
        BgMonitorFixtures.saveWatchedFroggy(app)
        // The system's start of the service the app started: onCreate, then onStartCommand.
        val service = Robolectric.buildService(MoonPulseBackgroundMonitorService::class.java).create().startCommand(0, 1)
        assertEquals(9001, shadowOf(service.get()).lastForegroundNotificationId)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 30_000
        while (nm.getNotification("wl_${BgMonitorFixtures.FROGGY}".hashCode()) == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertNotNull("notifications: ${nm.allNotifications.map { it.extras.getCharSequence("android.title") }}",
            nm.getNotification("wl_${BgMonitorFixtures.FROGGY}".hashCode()))
        service.destroy()
    }

    @Test fun oneSpikeJobRunPostsTheSpikeNotificationAndWritesTheWidgetSnapshot() {
        BgMonitorFixtures.saveWatchedFroggy(app)
        BgMonitorFixtures.saveOpenFroggyPosition(app)

        // The system's start of the scheduled job: the service gets onStartJob and runs one pass.
        val service = Robolectric.buildService(MoonPulseSpikeJobService::class.java).create().get()
        assertTrue(service.onStartJob(jobParameters(44019)))
        val deadline = System.currentTimeMillis() + 30_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue("job not finished", shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val titles = shadowOf(nm).allNotifications.map { it.extras.getCharSequence("android.title").toString() }
        assertTrue("notifications: $titles", "Watchlist Spike: FROGGY" in titles)
        val spike = shadowOf(nm).getNotification("wl_${BgMonitorFixtures.FROGGY}".hashCode())
        assertEquals(NotificationHelper.CHANNEL_ID, spike.channelId)
        assertTrue(spike.extras.getCharSequence("android.text").toString().startsWith("FROGGY surged +40."))

        val snap = WidgetStateStore.loadSnapshot(app)
        assertTrue(snap.lastUpdatedMs > 0L)
        assertEquals(1, snap.openCount)
        val trade = snap.topOpenTrades.single()
        assertEquals("FROGGY", trade.symbol)
        assertEquals(BgMonitorFixtures.FROGGY_JUMPED_PRICE, trade.currentPriceUsd, 1e-9)
        assertEquals(40.16, trade.pnlPct, 0.01)
        assertTrue("net ${snap.netProfitUsd}", snap.netProfitUsd > 30.0)
    }
}
