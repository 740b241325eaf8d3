package launcher

import com.example.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.WebStandIn
import java.io.File

/**
 * The program's start: the web stand-in (data file from -Dwebstandin.data, else the sample), then
 * MainActivity on a phone-sized screen, driven by the plain-text script named by -Dlaunch.script.
 * Shots go to -Dlaunch.out (default target/screens); -Dlaunch.extras (NAME=VALUE,...) go into the
 * starting intent, as a notification or the widget puts extra_open_destination. Run through ./start.sh.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val script = File(System.getProperty("launch.script") ?: "scripts/tour.txt")
        val standIn = WebStandIn.start()
        try {
            runOnDevice(File(System.getProperty("launch.out") ?: "target/screens")) {
                val extras = System.getProperty("launch.extras").orEmpty().split(',').filter { '=' in it }
                    .associate { it.substringBefore('=') to it.substringAfter('=') }
                launch(MainActivity::class.java, extras)
                runScript(script.readLines())
            }
        } finally {
            standIn.stop()
        }
    }
}
