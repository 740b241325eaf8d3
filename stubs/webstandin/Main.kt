// Stand-in for the web APIs (part of the local web stand-in): runs it as its own process for a launcher.
package standin

import java.io.File

/**
 * `java -cp … standin.MainKt [data.json] [settings file] [port]`: runs until killed. Without a data
 * file (or with "-") it uses stubs/webstandin/sample-data.json. Writes port, trust store and its
 * password to the settings file (default target/web-stand-in.properties), next to the trust store.
 */
fun main(args: Array<String>) {
    val dataFile = args.getOrNull(0)?.takeIf { it != "-" }?.let(::File)
    val out = File(args.getOrElse(1) { "target/web-stand-in.properties" }).absoluteFile
    val data = StandInData.parse(WebStandIn.dataText(dataFile))
    val standIn = WebStandIn(data, port = args.getOrNull(2)?.toInt() ?: 0).startServing()
    val store = standIn.writeTrustStore(File(out.parentFile, "web-stand-in-ca.p12"))
    val tmp = File(out.path + ".tmp")
    tmp.writeText("port=${standIn.port}\ntrustStore=${store.path}\ntrustStorePassword=${WebStandIn.TRUST_STORE_PASSWORD}\n" +
        "jvmArgs=-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=${standIn.port} -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=${standIn.port} " +
        "-Djavax.net.ssl.trustStore=${store.path} -Djavax.net.ssl.trustStorePassword=${WebStandIn.TRUST_STORE_PASSWORD} -Djavax.net.ssl.trustStoreType=PKCS12\n")
    tmp.renameTo(out)  // atomic: a reader never sees half a file
    println("web stand-in on 127.0.0.1:${standIn.port} (${data.tokens.size} tokens), settings in $out")
    Thread.currentThread().join()
}
