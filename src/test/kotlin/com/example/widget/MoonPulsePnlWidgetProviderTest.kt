/*
 * Tests MoonPulsePnlWidgetProvider under Robolectric. Each test starts a WebStandIn from
 * BgMonitorFixtures' data file and grants POST_NOTIFICATIONS. The first test stores a snapshot
 * through WidgetStateStore, binds a widget and checks the texts drawn from it. The second saves a
 * watched and an open FROGGY position and sends the refresh broadcast. It then polls until the
 * stored snapshot's lastUpdatedMs is set and checks the snapshot, a notification and the redrawn
 * views.
 */
package com.example.widget

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.R
import com.example.core.BgMonitorFixtures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.WebStandIn
import java.time.Duration
import java.util.Locale

/**
 * The home-screen widget: onUpdate draws the stored snapshot (net PnL, open trades), and the
 * refresh button's broadcast runs a monitor pass that refreshes the snapshot and the widget.
 */
@RunWith(RobolectricTestRunner::class)
class MoonPulsePnlWidgetProviderTest {
    /**
     * A new folder for each test, removed afterwards, holds the fixture data file.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Started and stopped around each test, so no data carries over between tests.
     */
    private lateinit var standIn: WebStandIn
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        standIn = WebStandIn.start(BgMonitorFixtures.writeDataFile(tmp.root))
        // Granted up front so notifications posted during the monitor pass are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() = standIn.stop()

    /**
     * The !! fails the test if the view lacks that id.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id)!!.text.toString()

    @Test fun onUpdateShowsTheSnapshotNetPnlAndOpenTrades() {
        val snapshot = WidgetPnlSnapshot(
            netProfitUsd = 41.37,
            winRatePct = 50.0,
            winCount = 1,
            lossCount = 1,
            openCount = 2,
            lastUpdatedMs = System.currentTimeMillis(),
            topOpenTrades = listOf(
                WidgetOpenTradeSummary("FROGGY", "solana", BgMonitorFixtures.FROGGY, 0.00371, 0.0052, 40.2, 40.1),
                WidgetOpenTradeSummary("PANDAX", "bsc", "0xd089328f053bf8f7c86482f8c85fbd7cfff441a6", 0.02, 0.0187, -6.5, -1.3)
            )
        )
        // Saved before binding, so onUpdate draws this snapshot.
        WidgetStateStore.saveRawSnapshot(app, snapshot)

        val awm = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget binds a widget of this provider and calls its onUpdate.
        val id = awm.createWidget(MoonPulsePnlWidgetProvider::class.java, R.layout.widget_moonpulse_pnl)
        val view = awm.getViewFor(id)

        assertEquals("+$41.37", text(view, R.id.widget_net_pnl))
        // Each trade shows its first percent argument (40.2, -6.5) with its sign; the second one
        // (40.1, -1.3) is not drawn.
        assertEquals("2 Open: FROGGY +40.2%  |  PANDAX -6.5%", text(view, R.id.widget_open_trades_line))
        assertEquals("WR 50.0% (1W/1L)", text(view, R.id.widget_win_rate))
    }

    @Test fun refreshBroadcastRunsAMonitorPassAndRedrawsTheWidget() {
        BgMonitorFixtures.saveWatchedFroggy(app)
        BgMonitorFixtures.saveOpenFroggyPosition(app)
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val id = awm.createWidget(MoonPulsePnlWidgetProvider::class.java, R.layout.widget_moonpulse_pnl)
        // Before any pass the stored snapshot is empty, so the line shows 0 open.
        assertEquals("0 Open Positions • Tap to open Day Trader", text(awm.getViewFor(id), R.id.widget_open_trades_line))

        app.sendBroadcast(Intent(app, MoonPulsePnlWidgetProvider::class.java).setAction(MoonPulsePnlWidgetProvider.ACTION_REFRESH_PNL))
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 30_000
        // A lastUpdatedMs of 0 means no pass has saved a snapshot yet; the loop gives up after 30
        // s.
        while (WidgetStateStore.loadSnapshot(app).lastUpdatedMs == 0L && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // The pass's own redraw and the one in its finally block, then the broadcast is finished.
        Thread.sleep(500)
        looper.idle()

        val snap = WidgetStateStore.loadSnapshot(app)
        // The single open FROGGY position saved above.
        assertEquals(1, snap.openCount)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val titles = shadowOf(nm).allNotifications.map { it.extras.getCharSequence("android.title").toString() }
        assertTrue("notifications: $titles", "Watchlist Spike: FROGGY" in titles)

        val view = awm.getViewFor(id)
        val sign = if (snap.netProfitUsd >= 0) "+" else "-"
        // US locale keeps a dot as the decimal mark: a net of -3.5 must read "-$3.50".
        assertEquals(sign + "$" + String.format(Locale.US, "%.2f", Math.abs(snap.netProfitUsd)), text(view, R.id.widget_net_pnl))
        assertEquals("1 Open: FROGGY +40.2%", text(view, R.id.widget_open_trades_line))
    }
}
