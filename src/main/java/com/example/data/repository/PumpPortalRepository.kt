package com.example.data.repository

import android.graphics.Bitmap
import com.example.data.model.BotLaunchPackage
import com.example.data.model.BotStrategyConfig
import com.example.data.remote.JupiterSwapApi
import com.example.data.remote.NetworkModule
import com.example.data.remote.PumpPortalApi
import com.example.data.remote.RaydiumTradeApi
import com.example.data.wallet.SolanaCrypto
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Solana trade side: PumpPortal local-transaction builds, Jupiter and Raydium quotes, and the
 * RugCheck summary, used to audit a mint before a buy; and coin launches through PumpPortal.
 */
class PumpPortalRepository(
    internal val api: PumpPortalApi = NetworkModule.pumpPortalApi,
    internal val jupiterApi: JupiterSwapApi = NetworkModule.jupiterSwapApi,
    internal val raydiumApi: RaydiumTradeApi = NetworkModule.raydiumTradeApi
) {
    companion object {
        val JSON_MEDIA = "application/json".toMediaType()
        private const val JUPITER_QUOTE_URL = "https://lite-api.jup.ag/swap/v1/quote"
        private const val LAMPORTS_PER_SOL = 1_000_000_000.0
    }

    /** Short timeouts for the pre-trade audits, which are each bounded to a second or two. */
    internal val fastHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    /** RugCheck summary of the mint, bounded to 1.5 s. */
    suspend fun auditSolanaTokenRugCheckFast(mintAddress: String): RugCheckFastAudit =
        withContext(Dispatchers.IO) { fetchRugCheckFastAudit(mintAddress) }

    /**
     * Checks that a buy of [solAmountToInvest] SOL could be sold back to SOL: a buy quote (Jupiter,
     * Raydium) is reversed into a sell quote and the round trip is measured. Without a buy quote
     * the token amount is estimated from [tokenPriceUsd] and [solUsd] and quoted for sale, and a
     * PumpPortal bonding-curve build is tried for pump-style pools.
     */
    suspend fun verifySolanaTokenSellableAndWithdrawable(
        tokenAddress: String,
        solAmountToInvest: Double,
        slippagePct: Int,
        walletAddress: String,
        dexId: String,
        tokenPriceUsd: Double,
        solUsd: Double,
        priceImpactLimitPct: Double,
        solanaRpcRepo: SolanaRpcRepository,
        maxRoundTripSpreadPct: Double,
        requireRoundTripAtEntry: Boolean
    ): SellabilityProbeResult = withContext(Dispatchers.IO) {
        val cleanMint = tokenAddress.trim()
        if (!SolanaCrypto.isValidSolanaAddress(cleanMint)) {
            return@withContext SellabilityProbeResult(false, "None", 0.0, "Invalid Solana mint address.")
        }
        val buyLamports = (solAmountToInvest * LAMPORTS_PER_SOL).roundToLong().coerceAtLeast(1L)
        val slipBps = slippagePct.coerceIn(1, 50) * 100
        // Raydium reports price impact in percent, Jupiter as a fraction.
        val clampedMaxImpact = priceImpactLimitPct.coerceIn(0.1, 50.0)

        val buyQuote = coroutineScope {
            val jupiterDef = async {
                jupiterBuyQuoteWithTimeout(this@PumpPortalRepository, JUPITER_QUOTE_URL, cleanMint, buyLamports, slipBps, clampedMaxImpact / 100.0, "Jupiter")
            }
            val raydiumDef = async { raydiumQuoteWithTimeout(cleanMint, buyLamports, slipBps, clampedMaxImpact) }
            jupiterDef.await() ?: raydiumDef.await()
        }

        // Lamports a sell of the bought amount would return, with the route that quoted it.
        val sellBack: Pair<String, Long>? = if (buyQuote != null) {
            val outAtomic = buyQuote.second
            coroutineScope {
                val jupiterDef = async { JupiterRevDefTimeout(this@PumpPortalRepository, JUPITER_QUOTE_URL, cleanMint, outAtomic, slipBps, "Jupiter").fetch() }
                val raydiumDef = async { RaydiumRevDefTimeout(this@PumpPortalRepository, cleanMint, outAtomic, slipBps).fetch() }
                listOfNotNull(jupiterDef.await(), raydiumDef.await()).maxByOrNull { it.second }
            }
        } else if (tokenPriceUsd > 0.0 && solUsd > 0.0) {
            val decimals = runCatching { solanaRpcRepo.fetchMintDecimals(cleanMint) }.getOrNull()
            if (decimals == null) {
                null
            } else {
                val tokens = solAmountToInvest * solUsd / tokenPriceUsd
                val atomic = BigDecimal.valueOf(tokens).movePointRight(decimals).toBigInteger().toString()
                coroutineScope {
                    val jupiterDef = async { jupiterSellQuoteWithTimeout(this@PumpPortalRepository, JUPITER_QUOTE_URL, cleanMint, atomic, slipBps) }
                    val raydiumDef = async { raydiumSellQuoteWithTimeout(this@PumpPortalRepository, cleanMint, atomic, slipBps) }
                    listOfNotNull(
                        jupiterDef.await()?.let { "Jupiter" to (it * LAMPORTS_PER_SOL).roundToLong() },
                        raydiumDef.await()?.let { "Raydium" to (it * LAMPORTS_PER_SOL).roundToLong() }
                    ).filter { it.second > 0L }.maxByOrNull { it.second }
                }
            }
        } else {
            null
        }

        if (sellBack != null) {
            val recoveryPct = sellBack.second.toDouble() / buyLamports.toDouble() * 100.0
            val spreadPct = 100.0 - recoveryPct
            val routeLabel = if (buyQuote != null) "${buyQuote.first} ⇄ ${sellBack.first}" else "${sellBack.first} exit"
            if (spreadPct > maxRoundTripSpreadPct) {
                val reason = "Round-trip spread ${String.format(Locale.US, "%.2f", spreadPct)}% > ${String.format(Locale.US, "%.2f", maxRoundTripSpreadPct)}% via $routeLabel"
                return@withContext SellabilityProbeResult(!requireRoundTripAtEntry, routeLabel, recoveryPct, reason)
            }
            return@withContext SellabilityProbeResult(true, routeLabel, recoveryPct)
        }

        // No quoted exit: a pump-style pool can still be traded through PumpPortal's curve builds.
        val dex = dexId.trim().lowercase()
        val poolCandidates = when {
            dex.contains("pump") -> listOf("pump", "pump-amm")
            dex.contains("launchlab") || dex.contains("bonk") -> listOf("launchlab", "bonk")
            else -> listOf("auto")
        }
        val curveOk = walletAddress.isNotBlank() && curveProbeOk(poolCandidates, walletAddress.trim(), cleanMint)
        if (curveOk) {
            return@withContext SellabilityProbeResult(
                !requireRoundTripAtEntry,
                "PumpPortal ${poolCandidates.first()} curve",
                0.0,
                if (requireRoundTripAtEntry) "Curve buy builds, but no sell quote back to SOL" else null
            )
        }
        // A quoted buy with no way back is the trap this probe exists for.
        SellabilityProbeResult(
            false,
            buyQuote?.first ?: "None",
            0.0,
            if (buyQuote != null) "Buy route exists but no sell route back to SOL" else "No buy or sell route for this mint",
            isConfirmedTrap = buyQuote != null
        )
    }

    /**
     * Launches [pkg] through PumpPortal Lightning: the logo and metadata go to Pump IPFS, then a
     * create trade with a fresh mint key is sent with [apiKey], buying [devBuySol] SOL of the coin.
     */
    suspend fun launchCoinViaLightning(pkg: BotLaunchPackage, cfg: BotStrategyConfig, devBuySol: Double, apiKey: String): Result<PumpDeployResult> =
        withContext(Dispatchers.IO) {
            runCatching {
                val logo = pkg.logoBitmap?.let { bmp ->
                    runCatching { ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }.getOrNull()
                } ?: ByteArray(0)
                fun part(value: String) = value.toRequestBody("text/plain".toMediaType())
                val ipfs = JSONObject(
                    api.uploadToPumpIpfs(
                        MultipartBody.Part.createFormData("file", "${pkg.ticker.removePrefix("$")}.png", logo.toRequestBody("image/png".toMediaType())),
                        part(pkg.name), part(pkg.ticker.removePrefix("$")), part(pkg.tokenDescription),
                        part("https://x.com/${pkg.xHandle.removePrefix("@")}"), part(pkg.telegramUrl), part(pkg.websiteUrl), part("true")
                    ).string()
                )
                val metadataUri = ipfs.optString("metadataUri").ifBlank { error("Pump IPFS returned no metadata URI") }
                val mintSeed = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val mintSecret = SolanaCrypto.buildSolanaSecretKey64(mintSeed)
                val mintAddress = SolanaCrypto.encodeBase58(SolanaCrypto.derivePublicKey(mintSeed))
                val body = JSONObject()
                    .put("action", "create")
                    .put("tokenMetadata", JSONObject().put("name", pkg.name).put("symbol", pkg.ticker.removePrefix("$")).put("uri", metadataUri))
                    .put("mint", SolanaCrypto.encodeBase58(mintSecret))
                    .put("denominatedInSol", "true").put("amount", devBuySol).put("slippage", cfg.slippagePct)
                    .put("priorityFee", cfg.priorityFeeSol).put("pool", cfg.launchPlatform.pumpPortalPoolParam)
                mintSeed.fill(0)
                mintSecret.fill(0)
                val (res, signature) = lightningTrade(body, apiKey)
                PumpDeployResult(res.optString("mint").ifBlank { mintAddress }, signature, metadataUri)
            }
        }

    /** Sells [percent]% of the Lightning wallet's [mint] through PumpPortal with [apiKey]; returns the signature. */
    suspend fun sellCoinViaLightning(mint: String, percent: Int, cfg: BotStrategyConfig, apiKey: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().put("action", "sell").put("mint", mint).put("amount", "$percent%").put("denominatedInSol", "false")
                    .put("slippage", cfg.slippagePct).put("priorityFee", cfg.priorityFeeSol).put("pool", cfg.launchPlatform.pumpPortalPoolParam)
                lightningTrade(body, apiKey).second
            }
        }

    /** Sends a Lightning trade [body] with [apiKey]: PumpPortal's answer and its signature, or the errors it reported. */
    private suspend fun lightningTrade(body: JSONObject, apiKey: String): Pair<JSONObject, String> {
        val res = JSONObject(api.executeTrade(apiKey, body.toString().toRequestBody(JSON_MEDIA)).string())
        res.optJSONArray("errors")?.takeIf { it.length() > 0 }?.let { error("PumpPortal: ${it.join(", ")}") }
        return res to res.optString("signature").ifBlank { error("PumpPortal returned no signature") }
    }

    /**
     * Throws unless [bytes] look like a serialized Solana transaction: a compact-u16 signature
     * count, that many 64-byte slots, then a message whose header asks for the same number of
     * signers.
     */
    internal fun ensureValidBinarySolanaTx(bytes: ByteArray) {
        require(bytes.isNotEmpty()) { "Empty transaction bytes." }
        var sigCount = 0
        var shift = 0
        var pos = 0
        while (true) {
            require(pos < bytes.size && pos < 3) { "Malformed signature count." }
            val b = bytes[pos++].toInt() and 0xFF
            sigCount = sigCount or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) break
            shift += 7
        }
        require(sigCount in 1..16) { "Unexpected signature count $sigCount." }
        val messageOffset = pos + sigCount * 64
        // Header (3 bytes), at least one account key and a blockhash must follow.
        require(bytes.size > messageOffset + 3 + 32 + 32) { "Transaction is truncated." }
        var headerPos = messageOffset
        if (bytes[headerPos].toInt() and 0x80 != 0) headerPos++
        val requiredSigners = bytes[headerPos].toInt() and 0xFF
        require(requiredSigners == sigCount) { "Signer count $requiredSigners does not match $sigCount slots." }
    }
}
