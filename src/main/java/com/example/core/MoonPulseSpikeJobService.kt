/*
 * Runs one market monitor pass as a scheduled job on an IO coroutine and reports completion with
 * jobFinished without asking for a reschedule.
 */
package com.example.core

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MoonPulseSpikeJobService : JobService() {

    private val jobScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        jobScope.launch {
            try {
                BackgroundMarketMonitorRunner.runMonitorPass(applicationContext)
            } finally {
                jobFinished(params, false)
            }
        }
        // Returning true tells the system that work continues on the coroutine until jobFinished
        // is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Cancelling the scope interrupts the pass, and true asks for a retry.
        jobScope.cancel()
        return true
    }
}
