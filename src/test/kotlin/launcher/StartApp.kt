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
 * Shots go to -Dlaunch.out (default target/screens). Run through ./start.sh.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val script = File(System.getProperty("launch.script") ?: "scripts/tour.txt")
        val standIn = WebStandIn.start()
        try {
            runOnDevice(File(System.getProperty("launch.out") ?: "target/screens")) {
                launch(MainActivity::class.java)
                runScript(script.readLines())
            }
        } finally {
            standIn.stop()
        }
    }
}
