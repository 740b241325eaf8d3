/*
 * Builds one lazily created OkHttpClient and hands it to a set of lazily created Retrofit service
 * interfaces, each bound to its own base URL. Every request goes through one interceptor that sets
 * shared headers, fails fast for hosts under a circuit-breaker deadline, forwards the call, and
 * reports failures to BugReportManager. The breaker deadlines live in one concurrent map that the
 * interceptor both reads and writes. Services that need longer timeouts derive their client with
 * newBuilder, which keeps the same interceptors and connection pool.
 */
package com.example.data.remote

import com.example.core.BugReportManager
import com.squareup.moshi.Moshi
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object NetworkModule {
    /**
     * Maps a lowercased host to an epoch-millisecond deadline. It is concurrent because
     * interceptors run on OkHttp worker threads. Entries are only overwritten, never removed; an
     * expired entry just compares as not blocked.
     */
    private val hostCircuitBreakerUntilMs = java.util.concurrent.ConcurrentHashMap<String, Long>()

    private val moshi: Moshi by lazy {
        Moshi.Builder().build()
    }

    private val okHttpClient: OkHttpClient by lazy {
        val silentLogger = HttpLoggingInterceptor()
        silentLogger.level = HttpLoggingInterceptor.Level.NONE

        // This interceptor is added before the logger, so a blocked host throws before any later
        // interceptor runs. The callTimeout of 10 s bounds the whole call, including connection
        // retries.
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                    .newBuilder()
                    .header("User-Agent", "MoonPotAndroid/1.2 (Memecoin Radar & Bot)")
                    .header("Accept", "application/json, application/xml, text/xml, */*")
                    .build()
                val host = request.url.host.lowercase()
                val now = System.currentTimeMillis()
                // A host with no entry defaults to 0, which is always earlier than now, so it
                // proceeds.
                val blockedUntil = hostCircuitBreakerUntilMs[host] ?: 0L
                if (blockedUntil > now) {
                    // This is thrown as an IOException, so callers handle it like any network
                    // error. It is outside the try, so it is neither reported nor extends the
                    // block.
                    throw java.io.IOException("Circuit breaker active for $host (canceled)")
                }
                try {
                    val response = chain.proceed(request)
                    // A 429 blocks the host for 45 s counted from when the request started: if now
                    // was 1_000_000, the host is blocked until 1_045_000. The 429 response itself
                    // is still returned.
                    if (response.code == 429 && (host.contains("geckoterminal") || host.contains("coingecko"))) {
                        hostCircuitBreakerUntilMs[host] = now + 45_000L
                    }
                    // 429 is left out of reporting, so rate limits only feed the breaker. Other
                    // 4xx and 5xx responses are reported but still returned to the caller.
                    if (!response.isSuccessful && response.code >= 400 && response.code != 429) {
                        BugReportManager.recordApiFailure(
                            endpoint = request.url.toString(),
                            errorMessage = "HTTP ${response.code} ${response.message}"
                        )
                    }
                    response
                } catch (e: java.io.IOException) {
                    // Only a DNS failure on a host containing binance.com triggers this; other
                    // IOExceptions never block.
                    if (e is java.net.UnknownHostException && host.contains("binance.com")) {
                        hostCircuitBreakerUntilMs[host] = now + 600_000L // 10 min blackout
                    }
                    // Canceled calls are not reported. The exception is rethrown either way, so
                    // callers see the original error.
                    if (!chain.call().isCanceled()) {
                        BugReportManager.recordApiFailure(
                            endpoint = request.url.toString(),
                            errorMessage = "${e.javaClass.simpleName}: ${e.localizedMessage ?: "network error"}"
                        )
                    }
                    throw e
                }
            }
            .addInterceptor(silentLogger)
            .connectionPool(ConnectionPool(8, 2, TimeUnit.MINUTES))
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(7, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Only this service and socialNewsApi register the Moshi converter.
     */
    val dexScreenerApi: DexScreenerApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://api.dexscreener.com/")
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(DexScreenerApi::class.java)
    }

    val socialNewsApi: SocialNewsApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://www.reddit.com/")
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(SocialNewsApi::class.java)
    }

    /**
     * No converter is added, so only Retrofit's built-in body types can be used here.
     */
    val geckoTerminalApi: GeckoTerminalApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://api.geckoterminal.com/api/v2/")
            .client(okHttpClient)
            .build()
            .create(GeckoTerminalApi::class.java)
    }

    /**
     * This derived client raises the timeouts but still shares the breaker interceptor and
     * connection pool.
     */
    val pumpPortalApi: PumpPortalApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://pumpportal.fun/")
            .client(okHttpClient.newBuilder()
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
                .build())
            .build()
            .create(PumpPortalApi::class.java)
    }

    val jupiterSwapApi: JupiterSwapApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://lite-api.jup.ag/swap/v1/")
            .client(okHttpClient.newBuilder()
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build())
            .build()
            .create(JupiterSwapApi::class.java)
    }

    val raydiumTradeApi: RaydiumTradeApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://transaction-v1.raydium.io/")
            .client(okHttpClient.newBuilder()
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build())
            .build()
            .create(RaydiumTradeApi::class.java)
    }

    val venueDiscoveryApi: VenueDiscoveryApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://lite-api.jup.ag/")
            .client(okHttpClient)
            .build()
            .create(VenueDiscoveryApi::class.java)
    }

    /**
     * Touching okHttpClient here builds it if not yet built; runCatching discards any error from
     * eviction.
     */
    fun evictAllIdleConnections() {
        runCatching { okHttpClient.connectionPool.evictAll() }
    }
}
