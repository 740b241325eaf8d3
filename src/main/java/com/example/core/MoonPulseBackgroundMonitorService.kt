/*
 * Keeps a foreground service alive that repeatedly runs
 * BackgroundMarketMonitorRunner.runMonitorPass and refreshes the ongoing notification with the
 * open count and net profit from WidgetStateStore. onStartCommand first promotes the service to
 * foreground from the stored snapshot, then launches one coroutine loop in serviceScope, tracked
 * by monitorJob. Each iteration reloads the alert config and snapshot, runs a pass, reposts the
 * notification and sleeps. The loop, onTimeout and onDestroy all end work by cancelling monitorJob
 * or stopping the service.
 */
package com.example.core

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.example.widget.WidgetStateStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service ([ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC]) that repeatedly runs a
 * background market monitor pass and refreshes its ongoing notification, waiting 28 seconds
 * between passes. It stops itself once no alerts are enabled and no positions are open.
 */
class MoonPulseBackgroundMonitorService : Service() {

    /**
     * Uncaught coroutine failures are handed to AppCrashGuard rather than crashing the process.
     */
    private val serviceExceptionHandler = CoroutineExceptionHandler { _, exception ->
        AppCrashGuard.recordRecoveredError(applicationContext, "BgMonitorSvc", exception)
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.IO suits the
     * store reads done on every iteration.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + serviceExceptionHandler)
    /**
     * Holds the single monitor loop so that repeated start commands can check it before launching
     * another.
     */
    private var monitorJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 1. Build the foreground notification from the last stored snapshot
        val snap = try { WidgetStateStore.loadSnapshot(applicationContext) } catch(_: Throwable) { com.example.widget.WidgetPnlSnapshot() }
        
        val notification: Notification = NotificationHelper.buildMonitorForegroundNotification(
            applicationContext,
            snap.openCount,
            snap.netProfitUsd
        )

        // Promotion to foreground may fail; in that case the service stops instead of crashing
        var bindException: Throwable? = null
        try {
            // From Q on, the three-argument overload declares the dataSync foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    9001,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(9001, notification)
            }
        } catch (t: Throwable) {
            bindException = t
        }

        if (bindException != null) {
            Log.w(TAG, "Unable to promote foreground service: ${bindException.message}")
            // stopSelf(startId) stops only if no newer start request has arrived since this one.
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // 2. Start the monitor loop unless one is already running
        if (monitorJob?.isActive != true) {
            // Runs until it stops itself, is cancelled, or the scope is cancelled in onDestroy.
            monitorJob = serviceScope.launch {
                while (isActive) {
                    val config = try { WidgetStateStore.loadBackgroundAlertConfig(applicationContext) } catch(_:Throwable){
                        com.example.widget.BackgroundAlertConfig()
                    }
                    val curSnap = try { WidgetStateStore.loadSnapshot(applicationContext) } catch(_:Throwable){
                        com.example.widget.WidgetPnlSnapshot()
                    }

                    // No open positions and no alerts configured: nothing to watch, stop the service
                    if (!config.anyAlertsEnabled && curSnap.openCount <= 0) {
                        // Unlike stopSelf(startId), this stops the service regardless of pending
                        // start ids, and break ends the loop at once.
                        stopSelf()
                        break
                    }

                    // Run one monitor pass; cancellation propagates, other errors are only logged
                    try {
                        BackgroundMarketMonitorRunner.runMonitorPass(applicationContext)
                    } catch (ce: CancellationException) {
                        // Rethrown so that cancellation from onTimeout or onDestroy ends the loop
                        // instead of being logged as an ordinary error.
                        throw ce
                    } catch (t: Throwable) {
                        Log.w(TAG, "Monitor pass recovered: ${t.message}")
                    }

                    // Refresh foreground app notification numbers
                    val midSnap = try { WidgetStateStore.loadSnapshot(applicationContext) } catch(_:Throwable){
                        com.example.widget.WidgetPnlSnapshot()
                    }
                    val activeNotify = NotificationHelper.buildMonitorForegroundNotification(
                        applicationContext,
                        midSnap.openCount,
                        midSnap.netProfitUsd
                    )
                    try {
                        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                        // Reusing id 9001 from startForeground replaces the foreground
                        // notification in place.
                        mgr?.notify(9001, activeNotify)
                    } catch(_: Throwable) {}

                    // As a suspension point, this is also where a pending cancel takes effect;
                    // passes start every 28 seconds plus the duration of the previous pass.
                    delay(28000L)
                }
            }
        }

        // If the system kills the service, it is not recreated until a new start request arrives.
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "Foreground dataSync service reached OS timeout; stopping cleanly to avoid FGS crash.")
        // The loop is cancelled before stopping so that no further pass begins once the timeout
        // has been reported.
        monitorJob?.cancel()
        stopSelf(startId)
    }

    override fun onDestroy() {
        monitorJob?.cancel()
        // Cancelling the whole scope also ends any other coroutine launched in it.
        serviceScope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "MoonPotMonitorSvc"
    }
}
