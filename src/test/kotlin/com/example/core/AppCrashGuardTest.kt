/*
 * Verifies that an uncaught exception on a plain worker thread, once the crash guard is installed,
 * appears in the bug report with its marker and message.
 */
package com.example.core

import android.content.Context
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppCrashGuardTest {
    @Test
    fun crashReachingTheGuardLandsInTheBugReport() {
        val context: Context = RuntimeEnvironment.getApplication()
        val report = File.createTempFile("bug-report", ".md").apply { delete() }
        BugReportManager.setTargetFileForTesting(report)
        // Saved so the finally block restores it and later tests run without the guard.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            AppCrashGuard.install(context)
            val worker = Thread({ throw IllegalStateException("radar exploded") }, "crash-worker")
            // The uncaught handler runs on the worker before it ends, so join ensures the report
            // is written before it is read.
            worker.start(); worker.join()

            val text = BugReportManager.readFullReport(context)
            assertTrue(text, text.contains("UNHANDLED_CRASH") && text.contains("radar exploded"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
            BugReportManager.setTargetFileForTesting(null)
        }
    }
}
