// Stand-in for the web APIs the app calls (market data, chain RPCs, swap and launch APIs, perps data,
// social feeds): an HTTP proxy on 127.0.0.1 that is also the server. The app's JVM reaches it only
// through the standard proxy and trust-store settings; no address in the app changes.
package standin

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/** One request as the stand-in received it (CONNECT tunnels resolved to https URLs). */
class Req(val method: String, val url: HttpUrl, val headers: Map<String, String>, val body: ByteArray) {
    val path: String get() = url.encodedPath
    val text: String get() = String(body, Charsets.UTF_8)
    val json: Any? by lazy { parseJson(text) }
    fun q(name: String): String? = url.queryParameter(name)
}

/** One answer. */
class Resp(val code: Int, val body: ByteArray, val type: String = "application/json") {
    companion object {
        fun json(v: Any?, code: Int = 200) = Resp(code, toJson(v).toByteArray())
        fun text(s: String, type: String, code: Int = 200) = Resp(code, s.toByteArray(), type)
        fun bytes(b: ByteArray) = Resp(200, b, "application/octet-stream")
    }
}

typealias Handler = (Req) -> Resp?

/**
 * HTTP proxy on 127.0.0.1 that is also the server: CONNECT host:443 for a host it serves is answered
 * 200, TLS is terminated with a per-host certificate signed by [ca], and requests (in the tunnel, or
 * absolute-form plain http) are answered from [routes] by host; a handler answers null for a path it
 * does not serve. Unknown host or path: 404 at once. WebSocket upgrade: closed.
 */
class WebStandIn(val data: StandInData, private val routes: Map<String, Handler> = Routes(data).byHost, port: Int = 0) : Closeable {
    val ca: HeldCertificate get() = sharedCa
    private val factories = ConcurrentHashMap<String, SSLSocketFactory>()
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val savedProperties = HashMap<String, String?>()
    val port: Int get() = server.localPort
    var trustStore: File? = null
        private set

    fun startServing() = apply {
        thread(isDaemon = true, name = "web-stand-in") {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "web-stand-in-conn") { runCatching { s.use { serve(it) } } }
            }
        }
    }

    /** PKCS12 trust store holding only [ca]. */
    fun writeTrustStore(file: File, password: String = TRUST_STORE_PASSWORD): File = file.also { f ->
        f.absoluteFile.parentFile?.mkdirs()
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("web-stand-in-ca", ca.certificate) }
        f.outputStream().use { ks.store(it, password.toCharArray()) }
        trustStore = f
    }

    /** Points this JVM at the stand-in: proxy host/port for http and https, and the trust store. */
    fun setSystemProperties() {
        val store = trustStore ?: writeTrustStore(defaultTrustStoreFile())
        val props = mapOf(
            "https.proxyHost" to "127.0.0.1", "https.proxyPort" to port.toString(),
            "http.proxyHost" to "127.0.0.1", "http.proxyPort" to port.toString(),
            "javax.net.ssl.trustStore" to store.absolutePath,
            "javax.net.ssl.trustStorePassword" to TRUST_STORE_PASSWORD,
            "javax.net.ssl.trustStoreType" to "PKCS12",
        )
        for ((k, v) in props) {
            if (k !in savedProperties) savedProperties[k] = System.getProperty(k)
            System.setProperty(k, v)
        }
    }

    /** A trust manager that trusts the stand-in's CA, for a client built by hand. */
    fun trustManager(): X509TrustManager =
        HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build().trustManager

    /** Stops serving and puts back the System properties [setSystemProperties] changed. */
    fun stop() {
        close()
        for ((k, v) in savedProperties) if (v == null) System.clearProperty(k) else System.setProperty(k, v)
        savedProperties.clear()
    }

    override fun close() = server.close()

    private fun serve(raw: Socket) {
        var source = raw.source().buffer()
        var sink = raw.sink().buffer()
        var origin = ""
        while (true) {
            val head = readHead(source) ?: return
            val (method, target, headers) = head
            if (method == "CONNECT") {
                val host = target.substringBefore(':').lowercase()
                if (host !in routes) return respond(sink, Resp.json(mapOf("error" to "not found"), 404), close = true)
                sink.writeUtf8("HTTP/1.1 200 Connection established\r\n\r\n").flush()
                val tls = tlsFor(host).createSocket(raw, host, raw.port, true) as SSLSocket
                tls.useClientMode = false
                source = tls.source().buffer(); sink = tls.sink().buffer(); origin = "https://$target"
                continue
            }
            if (headers["upgrade"].equals("websocket", ignoreCase = true)) return  // refuse: just close
            val body = readBody(source, headers)
            val url = runCatching { (if (target.startsWith("/")) origin + target else target).toHttpUrl() }.getOrNull()
            val resp = url?.let { u ->
                routes[u.host]?.let { h -> runCatching { h(Req(method, u, headers, body)) }.getOrElse { e -> Resp.json(mapOf("error" to e.toString()), 500) } }
            } ?: Resp.json(mapOf("error" to "not found"), 404)
            respond(sink, resp, close = headers["connection"].equals("close", ignoreCase = true))
            if (headers["connection"].equals("close", ignoreCase = true)) return
        }
    }

    private fun readHead(source: BufferedSource): Triple<String, String, Map<String, String>>? {
        val line = source.readUtf8Line()?.takeIf { it.isNotEmpty() } ?: return null
        val headers = generateSequence { source.readUtf8LineStrict().takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val parts = line.split(' ')
        return Triple(parts[0], parts.getOrElse(1) { "/" }, headers)
    }

    private fun readBody(source: BufferedSource, headers: Map<String, String>): ByteArray {
        headers["content-length"]?.trim()?.toLongOrNull()?.let { return source.readByteArray(it) }
        if (headers["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true) {
            val out = okio.Buffer()
            while (true) {
                val size = source.readUtf8LineStrict().substringBefore(';').trim().toLong(16)
                if (size == 0L) {
                    while (source.readUtf8LineStrict().isNotEmpty()) { /* trailers */ }
                    break
                }
                out.write(source, size)
                source.readUtf8LineStrict()
            }
            return out.readByteArray()
        }
        return ByteArray(0)
    }

    private fun respond(sink: BufferedSink, resp: Resp, close: Boolean) {
        val reason = when (resp.code) { 200 -> "OK"; 400 -> "Bad Request"; 404 -> "Not Found"; 500 -> "Internal Server Error"; else -> "Status" }
        sink.writeUtf8("HTTP/1.1 ${resp.code} $reason\r\nContent-Type: ${resp.type}\r\nContent-Length: ${resp.body.size}\r\n" +
            (if (close) "Connection: close\r\n" else "") + "\r\n").write(resp.body).flush()
    }

    private fun tlsFor(host: String) = factories.getOrPut(host) {
        val leaf = HeldCertificate.Builder().addSubjectAlternativeName(host).commonName(host).signedBy(ca).build()
        HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build().sslSocketFactory()
    }

    companion object {
        const val TRUST_STORE_PASSWORD = "changeit"

        /** One CA per JVM, so TLS settings a JVM has fixed (HttpURLConnection's default context) stay valid across starts. */
        private val sharedCa: HeldCertificate by lazy {
            HeldCertificate.Builder().certificateAuthority(0).commonName("web stand-in CA").build()
        }

        /** This JVM's own trust-store file, so runs at once do not overwrite each other's. */
        private val jvmTrustStoreFile: File by lazy { File.createTempFile("web-stand-in-ca-", ".p12").apply { deleteOnExit() } }

        private fun defaultTrustStoreFile(): File = jvmTrustStoreFile

        /**
         * Starts the stand-in on a free port (or [port]) with [dataFile], or the sample data when
         * null, writes its trust store and sets this JVM's proxy and trust-store System properties.
         */
        @JvmStatic
        @JvmOverloads
        fun start(dataFile: File? = null, port: Int = 0): WebStandIn {
            val data = StandInData.parse(dataText(dataFile))
            return WebStandIn(data, port = port).startServing().also { it.setSystemProperties() }
        }

        /** Text of [dataFile], else of the file named by -Dwebstandin.data or WEBSTANDIN_DATA, else the sample file. */
        fun dataText(dataFile: File?): String {
            val given = dataFile ?: (System.getProperty("webstandin.data") ?: System.getenv("WEBSTANDIN_DATA"))?.let(::File)
            if (given != null) return given.readText()
            return sampleDataFile()?.readText() ?: error("sample data stubs/webstandin/sample-data.json not found; give a data file")
        }

        /** stubs/webstandin/sample-data.json under the working directory or above the compiled classes. */
        fun sampleDataFile(): File? {
            val rel = "stubs/webstandin/sample-data.json"
            File(rel).takeIf { it.isFile }?.let { return it }
            var dir: File? = runCatching { File(WebStandIn::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
            while (dir != null) {
                File(dir, rel).takeIf { it.isFile }?.let { return it }
                dir = dir.parentFile
            }
            return null
        }
    }
}
