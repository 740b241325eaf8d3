package standin

import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** The web stand-in under Robolectric: OkHttp and HttpURLConnection reach it through the System properties alone. */
@RunWith(RobolectricTestRunner::class)
class WebStandInRobolectricTest {
    private lateinit var standIn: WebStandIn

    @Before fun start() { standIn = WebStandIn.start(null) }

    @After fun stop() = standIn.stop()

    @Test fun searchThroughOkHttpAndHttpUrlConnection() {
        val body = OkHttpClient().newCall(Request.Builder().url("https://api.dexscreener.com/latest/dex/search?q=MOONCAT").build()).execute().use { it.body.string() }
        assertEquals(listOf("MOONCAT"), parseJson(body).obj()["pairs"].arr().map { it.obj()["baseToken"].obj()["symbol"] })
        val conn = URL("https://api.geckoterminal.com/api/v2/networks/bsc/new_pools").openConnection() as HttpURLConnection
        val pools = parseJson(conn.inputStream.bufferedReader().readText()).obj()["data"].arr()
        assertEquals(listOf("CAKEPUP / WBNB", "PANDAX / WBNB", "WBNB / USDT"), pools.map { it.obj()["attributes"].obj()["name"] })
    }
}
