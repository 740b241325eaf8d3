package launcher

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/**
 * The device's part of a run: a phone-sized screen (411x891 dp at density 2) that shows what the
 * app's setContent hands it. Call from a Robolectric test.
 */
@OptIn(ExperimentalTestApi::class)
fun runOnDevice(outDir: File, widthDp: Int = 411, heightDp: Int = 891, density: Float = 2f,
                block: suspend DeviceLauncher.() -> Unit) =
    runSkikoComposeUiTest(size = Size(widthDp * density, heightDp * density), density = Density(density)) {
        val device = DeviceLauncher(this, outDir)
        try { device.block() } finally { ComposeHost.sink = null }
    }

@OptIn(ExperimentalTestApi::class)
class DeviceLauncher(val ui: ComposeUiTest, private val outDir: File) {
    // ComposeUiTest.setContent may be called once per test: a swappable slot hosts each
    // setContent of an activity.
    private val shown = mutableStateOf<(@Composable () -> Unit)?>(null)

    init {
        ui.setContent { shown.value?.let { c -> key(c) { c() } } }
        ComposeHost.sink = { _, content -> shown.value = content }
    }

    /** Starts [cls] with the string [extras] in its intent, as a launcher, notification or widget tap does. */
    fun <A : ComponentActivity> launch(cls: Class<A>, extras: Map<String, String> = emptyMap()): A {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).apply { extras.forEach { (k, v) -> putExtra(k, v) } }
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        allowPermissionRequest(activity)
        settle()
        return activity
    }

    /** The user taps Allow on the activity's runtime-permission dialog. */
    private fun allowPermissionRequest(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val permissions = request.requestedPermissions
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        println("permission: allowed ${permissions.joinToString()}")
    }

    private val notifications: List<Notification>
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
    private val seenNotifications = mutableSetOf<Notification>()

    private fun Notification.line() =
        "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    /** Prints each notification the app posts, as the device's notification shade would show it. */
    private fun reportNotifications() {
        notifications.filter { seenNotifications.add(it) }.forEach { println("notification: " + it.line()) }
    }

    // Android's clock (delays and timeouts on Dispatchers.Main) follows real time, so a timeout
    // on the main looper is as long as the network work it guards. The composition's clock follows
    // real time while a snackbar (a polite live region) shows, so it times out as on a device;
    // otherwise it moves only as settling needs (each of its frames renders the screen).
    private var clockAt = System.nanoTime()
    private var composeClockAt = clockAt

    private fun snackbarShown() =
        ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion)).fetchSemanticsNodes(false).isNotEmpty()

    /** Runs Android's paused main looper, keeping its clock with real time, and Compose until both are quiet. */
    fun settle(maxRounds: Int = 50) {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        repeat(maxRounds) {
            ui.waitForIdle()
            startServices()
            val hadWork = !looper.isIdle
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - clockAt))
            clockAt = now
            val composeMs = (now - composeClockAt) / 1_000_000
            if (snackbarShown()) ui.mainClock.advanceTimeBy(composeMs, ignoreFrameDuration = true)
            composeClockAt += composeMs * 1_000_000
            reportNotifications()
            if (hadWork) quiet = 0 else if (++quiet >= 3) { ui.waitForIdle(); return }
            Thread.sleep(20)
        }
        ui.waitForIdle()
    }

    // While the activity is in front the process counts as foreground (Robolectric's default
    // importance), and each service the app starts is created once and handed each start, as Android does.
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var serviceStarts = 0

    @Suppress("UNCHECKED_CAST")
    private fun startServices() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, ++serviceStarts)
        }
    }

    /** Runs each job the app scheduled as the system does when it falls due: onStartJob, then waits for jobFinished. */
    @Suppress("UNCHECKED_CAST")
    fun runJobs(seconds: Double = 60.0) {
        RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)!!.allPendingJobs.forEach { job ->
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create()
            val until = System.nanoTime() + (seconds * 1e9).toLong()
            if (service.get().onStartJob(jobParameters(job.id)))
                while (!shadowOf(service.get()).isJobFinished && System.nanoTime() < until) settle(5)
            println("job: ${job.service.className} finished: ${shadowOf(service.get()).isJobFinished}")
            service.destroy()
        }
    }

    /** Scrolls the scrolling container that holds a node matching [target] until it is composed. */
    private fun scrollToNode(target: SemanticsMatcher) {
        val scrollables = ui.onAllNodes(hasScrollToNodeAction())
        for (i in scrollables.fetchSemanticsNodes().indices.reversed()) {
            if (runCatching { scrollables[i].performScrollToNode(target) }.isSuccess) break
        }
        settle()
    }

    /** Taps the clickable node whose text or content description is [label] (else contains it), scrolling to it if needed. */
    fun tap(label: String) {
        fun find(): SemanticsNodeInteractionCollection {
            val exact = ui.onAllNodes((hasText(label) or hasContentDescription(label)) and hasClickAction())
            return if (exact.fetchSemanticsNodes().isNotEmpty()) exact
                else ui.onAllNodes((hasText(label, substring = true) or hasContentDescription(label, substring = true)) and hasClickAction())
        }
        var nodes = find()
        if (nodes.fetchSemanticsNodes().isEmpty()) {
            scrollToNode(hasText(label, substring = true) or hasContentDescription(label, substring = true))
            nodes = find()
        }
        runCatching { nodes[0].performScrollTo(); nodes[0].scrollToMiddle() }   // in a scrolling column, bring it on screen
        nodes[0].performClick()
        settle()
    }

    /** Scrolls the node's list so the node sits mid-list where it can, as a person scrolls a control clear of floating buttons. */
    private fun SemanticsNodeInteraction.scrollToMiddle() {
        val node = fetchSemanticsNode()
        var parent = node.parent
        while (parent != null && SemanticsActions.ScrollBy !in parent.config) parent = parent.parent
        val list = parent ?: return
        val dy = node.boundsInRoot.center.y - list.boundsInRoot.center.y
        ui.onNode(SemanticsMatcher("scroll container") { it.id == list.id }).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
        settle()
    }

    /** Types into the text field whose label or placeholder is [label], in place of what it held, scrolling to it if needed. */
    fun type(label: String, text: String) {
        val field = hasSetTextAction() and hasText(label)
        if (ui.onAllNodes(field).fetchSemanticsNodes().isEmpty()) scrollToNode(field)
        val node = ui.onAllNodes(field)[0]
        runCatching { node.performScrollTo(); node.scrollToMiddle() }
        node.performTextReplacement(text)
        settle()
    }

    /** Waits (on both clocks) until [text] shows, at most [seconds]. */
    fun waitFor(text: String, seconds: Double = 60.0) {
        val until = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < until) {
            settle(5)
            if (ui.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))
                    .fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(100)
        }
        screenshot("timeout")
        throw AssertionError("'$text' did not show within $seconds s (screen: ${File(outDir, "timeout.png")})")
    }

    /** Waits until a posted notification's title or text contains [text], at most [seconds]. */
    fun waitForNotification(text: String, seconds: Double = 60.0) {
        val until = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < until) {
            settle(5)
            if (notifications.any { text in it.line() }) return
            Thread.sleep(100)
        }
        throw AssertionError("no notification with '$text' within $seconds s (posted: ${notifications.map { it.line() }})")
    }

    /** Closes the top layer (a sheet) by dragging it down, as a person would. */
    fun back() {
        ui.onAllNodes(isRoot()).onLast().performTouchInput { swipeDown(startY = top + 40f, endY = bottom, durationMillis = 300) }
        settle()
    }

    fun screenshot(name: String): File {
        ui.waitForIdle()
        // A sheet or dialog is its own root over the screen: the last root is the top layer.
        val png = Image.makeFromBitmap(ui.onAllNodes(isRoot()).onLast().captureToImage().asSkiaBitmap())
            .encodeToData(EncodedImageFormat.PNG)!!.bytes
        return File(outDir, "$name.png").also { outDir.mkdirs(); it.writeBytes(png) }
    }

    /**
     * Runs a plain-text script, one step a line: `tap LABEL`, `type LABEL | TEXT`, `wait SECONDS`,
     * `waitfor TEXT`, `notification TEXT`, `jobs`, `shot NAME`, `back`; blank lines and lines starting with # are skipped.
     */
    fun runScript(lines: List<String>) {
        lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val verb = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            println("step: $line")
            when (verb) {
                "tap" -> tap(arg)
                "type" -> type(arg.substringBefore('|').trim(), arg.substringAfter('|').trim())
                "wait" -> { val end = System.nanoTime() + (arg.toDouble() * 1e9).toLong(); while (System.nanoTime() < end) settle(5) }
                "waitfor" -> waitFor(arg)
                "notification" -> waitForNotification(arg)
                "jobs" -> runJobs()
                "shot" -> println("shot: " + screenshot(arg).absolutePath)
                "back" -> back()
                else -> error("unknown step: $line")
            }
        }
    }
}

/** JobParameters as the system hands them to a job (its constructor is hidden from apps). */
fun jobParameters(jobId: Int): JobParameters {
    val ctor = JobParameters::class.java.declaredConstructors.first { it.parameterTypes.size > 1 }
    val args = ctor.parameterTypes.map<Class<*>, Any?> { type ->
        when (type) {
            Int::class.javaPrimitiveType -> 0
            Boolean::class.javaPrimitiveType -> false
            else -> null
        }
    }.toMutableList()
    // The first int is the job id.
    args[ctor.parameterTypes.indexOfFirst { it == Int::class.javaPrimitiveType }] = jobId
    return ctor.newInstance(*args.toTypedArray()) as JobParameters
}
