// Stand-in for the chain and trading web APIs: Solana and EVM (BSC, Base) JSON-RPC, Jupiter and Raydium
// swap quotes and transactions, PumpPortal trades and launches, pump.fun IPFS, LI.FI bridge quotes between
// Solana and BSC/Base, Blockscout token lists, the token-safety APIs (GoPlus, Honeypot.is, RugCheck) and a
// perps order gateway (the data file's perpsGateway host).
// Balances come from the data file's wallets and change as transactions the stand-in built are submitted
// (and as PumpPortal Lightning trades of an API key a wallet names are made);
// quotes come from the file's pools, perps fills from the file's perps.
package standin

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private const val B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

fun base58(input: ByteArray): String {
    var n = BigInteger(1, input)
    val sb = StringBuilder()
    val b58 = BigInteger.valueOf(58)
    while (n > BigInteger.ZERO) {
        val (q, r) = n.divideAndRemainder(b58)
        sb.append(B58[r.toInt()])
        n = q
    }
    for (b in input) if (b.toInt() == 0) sb.append('1') else break
    return sb.reverse().toString()
}

fun base58Decode(s: String): ByteArray? {
    var n = BigInteger.ZERO
    for (c in s) {
        val i = B58.indexOf(c)
        if (i < 0) return null
        n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(i.toLong()))
    }
    val bytes = n.toByteArray().let { if (it.size > 1 && it[0].toInt() == 0) it.copyOfRange(1, it.size) else if (n == BigInteger.ZERO) ByteArray(0) else it }
    val zeros = s.takeWhile { it == '1' }.length
    return ByteArray(zeros) + bytes
}

fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

private fun compactU16(value: Int): ByteArray {
    val out = ByteArrayOutputStream()
    var rem = value
    while (true) {
        val b = rem and 0x7F
        rem = rem ushr 7
        if (rem == 0) { out.write(b); return out.toByteArray() }
        out.write(b or 0x80)
    }
}

private fun readCompactU16(bytes: ByteArray, offset: Int): Pair<Int, Int> {
    var value = 0
    var len = 0
    while (true) {
        val b = bytes[offset + len].toInt() and 0xFF
        value = value or ((b and 0x7F) shl (7 * len))
        len++
        if (b and 0x80 == 0 || len == 3) return value to len
    }
}

const val SYSTEM_PROGRAM = "11111111111111111111111111111111"
const val TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
const val MEMO_PROGRAM = "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr"
const val EVM_NATIVE = "0xEeeeeEeeeEeEeeEeEeEeeEEEeeeeEeeeeeeeEEeE"
const val WETH_BASE = "0x4200000000000000000000000000000000000006"
val TOKEN_ACCOUNT_RENT: BigInteger = BigInteger.valueOf(2_039_280)
const val LIFI_DIAMOND = "0x1231DEB6f5749EF6cE6943a275A1D3E7486F4EaE"

/** A balance change a built transaction makes when it is submitted: native (mint null) or a token, in atomic units, on [chain]. */
class Delta(val owner: String, val mint: String?, val amount: BigInteger, val chain: String = "solana")

/** A transaction the stand-in accepted. */
class AcceptedTx(
    val chain: String, val signature: String, val slot: Long, val timeMs: Long, val keys: List<String>,
    val pre: List<BigInteger>, val post: List<BigInteger>, val tokenPre: List<Map<String, Any?>>, val tokenPost: List<Map<String, Any?>>,
    val fee: Long, val from: String?,
)

/** A parsed Solana transaction: its signatures, message, account keys and required signer count. */
class SolTx(val signatures: List<ByteArray>, val message: ByteArray, val keys: List<String>, val requiredSigners: Int, val instructions: List<Triple<Int, List<Int>, ByteArray>>)

fun parseSolTx(bytes: ByteArray): SolTx? = runCatching {
    val (sigCount, l) = readCompactU16(bytes, 0)
    val sigs = (0 until sigCount).map { bytes.copyOfRange(l + it * 64, l + (it + 1) * 64) }
    val message = bytes.copyOfRange(l + sigCount * 64, bytes.size)
    var pos = if (message[0].toInt() and 0x80 != 0) 1 else 0
    val required = message[pos].toInt() and 0xFF
    pos += 3
    val (keyCount, kl) = readCompactU16(message, pos)
    pos += kl
    val keys = (0 until keyCount).map { base58(message.copyOfRange(pos + it * 32, pos + (it + 1) * 32)) }
    pos += keyCount * 32 + 32
    val (ixCount, il) = readCompactU16(message, pos)
    pos += il
    val ixs = (0 until ixCount).map {
        val prog = message[pos].toInt() and 0xFF
        pos += 1
        val (ac, al) = readCompactU16(message, pos); pos += al
        val accts = (0 until ac).map { i -> message[pos + i].toInt() and 0xFF }; pos += ac
        val (dl, dll) = readCompactU16(message, pos); pos += dll
        val d = message.copyOfRange(pos, pos + dl); pos += dl
        Triple(prog, accts, d)
    }
    /**
     * Address table lookups that follow the instructions of a v0 message are never read, so
     * accounts they load are missing from keys, whereas the network resolves them.
     */
    SolTx(sigs, message, keys, required, ixs)
}.getOrNull()

class ChainRoutes(private val data: StandInData, private val market: MarketRoutes, private val perps: PerpsRoutes) {
    private fun now() = System.currentTimeMillis()
    private fun slot(now: Long = now()) = (now - 1_600_000_000_000L) / 400
    private fun blockhash(now: Long = now()): String = base58(sha256("blockhash|${slot(now) / 150}".toByteArray()))

    /** Balance changes of transactions the stand-in built, by the hash of their message. */
    private val pending = ConcurrentHashMap<String, List<Delta>>()
    val accepted = CopyOnWriteArrayList<AcceptedTx>()
    private val launchedMints = ConcurrentHashMap<String, Int>()
    private val evmSent = ConcurrentHashMap<String, Int>()

    // ---------- Solana: building transactions ----------

    /**
     * An unsigned v0 transaction the app can sign: fee payer [user] (and [extraSigners]), one memo
     * instruction describing the trade, the current blockhash. Its [deltas] apply when it is submitted.
     */
    private fun buildTx(user: String, memo: String, deltas: List<Delta>, extraSigners: List<String> = emptyList()): ByteArray? {
        // The built transaction holds only a memo instruction, with no swap, transfer or program
        // call as the real services return; its balance changes happen through pending, keyed by
        // the message hash, when submitSol meets the same message.
        val signers = (listOf(user) + extraSigners).map { base58Decode(it)?.takeIf { b -> b.size == 32 } ?: return null }
        val memoKey = base58Decode(MEMO_PROGRAM)!!
        val msg = ByteArrayOutputStream().apply {
            write(0x80)
            write(byteArrayOf(signers.size.toByte(), 0, 1))
            write(compactU16(signers.size + 1))
            signers.forEach { write(it) }
            write(memoKey)
            write(base58Decode(blockhash())!!.let { ByteArray(32 - it.size) + it })
            write(compactU16(1))
            write(signers.size)
            write(compactU16(0))
            val d = "$memo|${now()}".toByteArray()
            write(compactU16(d.size))
            write(d)
            write(compactU16(0))
        }.toByteArray()
        pending[hex(sha256(msg))] = deltas
        return compactU16(signers.size) + ByteArray(64 * signers.size) + msg
    }

    private fun decimalsOf(mint: String): Int = when {
        mint == WSOL_MINT -> 9
        else -> data.token("solana", mint)?.decimals ?: launchedMints[mint] ?: 6
    }

    /** Pool route between two tokens: a pool holding both, else two pools through a common quote. */
    private fun route(chain: String, a: String, b: String): List<Token>? {
        val ci = chain != "solana"
        fun has(t: Token, x: String) = t.address.equals(x, ci) || t.quote.address.equals(x, ci)
        val pools = data.tokens.filter { it.chain == chain && it.liquidityUsd > 0 }
        pools.firstOrNull { has(it, a) && has(it, b) }?.let { return listOf(it) }
        for (p in pools.filter { has(it, a) }) {
            val mid = if (p.address.equals(a, ci)) p.quote.address else p.address
            pools.firstOrNull { it !== p && has(it, mid) && has(it, b) }?.let { return listOf(p, it) }
        }
        return null
    }

    /** A token whose risk says "unsellable": no route sells it, though the safety APIs see no trap. */
    private fun unsellable(chain: String, token: String) = data.token(chain, token)?.risk?.get("unsellable") == true

    class Quote(val outAtomic: BigInteger, val impact: Double, val pools: List<Token>, val feeUsd: Double)

    /** Constant-product swap through the route's pools, each holding half its liquidity per side, 0.25% fee per pool. */
    fun quote(chain: String, inMint: String, outMint: String, inAtomic: BigInteger): Quote? {
        if (inAtomic <= BigInteger.ZERO || unsellable(chain, inMint)) return null
        val pools = route(chain, inMint, outMint) ?: return null
        val inPrice = data.priceOf(chain, inMint) ?: return null
        val outPrice = data.priceOf(chain, outMint) ?: return null
        val inDec = if (chain == "solana") decimalsOf(inMint) else data.token(chain, inMint)?.decimals ?: 18
        val outDec = if (chain == "solana") decimalsOf(outMint) else data.token(chain, outMint)?.decimals ?: 18
        var usd = ui(inAtomic, inDec) * inPrice
        val start = usd
        var fee = 0.0
        var ideal = usd
        for (p in pools) {
            val r = p.liquidityUsd / 2
            fee += usd * 0.0025
            usd = r * (usd * 0.9975) / (r + usd * 0.9975)
            ideal *= 0.9975
        }
        val impact = if (ideal > 0) 1 - usd / ideal else 0.0
        return Quote(atomic(usd / outPrice, outDec), impact, pools, fee.coerceAtMost(start))
    }

    fun jupiter(r: Req): Resp? {
        val path = r.path.removePrefix("/swap/v1")
        if (path == r.path) return null
        return when (path) {
            "/quote" -> {
                val inMint = r.q("inputMint").orEmpty()
                val outMint = r.q("outputMint").orEmpty()
                val amount = r.q("amount")?.toBigIntegerOrNull() ?: return Resp.json(mapOf("error" to "Invalid amount", "errorCode" to "INVALID_AMOUNT"), 400)
                val slippage = r.q("slippageBps")?.toIntOrNull() ?: 50
                val q = quote("solana", inMint, outMint, amount)
                    ?: return Resp.json(mapOf("error" to "Could not find any route", "errorCode" to "COULD_NOT_FIND_ANY_ROUTE"), 400)
                // Each routePlan step repeats the whole trade's mints and amounts, whereas Jupiter
                // gives every hop of a multi-pool route its own input and output mints and
                // amounts.
                Resp.json(mapOf(
                    "inputMint" to inMint, "inAmount" to amount.toString(), "outputMint" to outMint, "outAmount" to q.outAtomic.toString(),
                    "otherAmountThreshold" to (q.outAtomic * BigInteger.valueOf(10_000L - slippage) / BigInteger.valueOf(10_000)).toString(),
                    "swapMode" to "ExactIn", "slippageBps" to slippage, "platformFee" to null, "priceImpactPct" to plain(q.impact),
                    "routePlan" to q.pools.map { p ->
                        mapOf("swapInfo" to mapOf("ammKey" to p.pairAddress, "label" to p.dexId.replaceFirstChar { it.uppercase() }, "inputMint" to inMint,
                            "outputMint" to outMint, "inAmount" to amount.toString(), "outAmount" to q.outAtomic.toString(), "feeAmount" to "0", "feeMint" to inMint), "percent" to 100)
                    },
                    "contextSlot" to slot(), "timeTaken" to 0.001,
                ))
            }
            "/swap", "/swap-instructions" -> {
                // "/swap-instructions" answers the same whole serialized transaction as "/swap",
                // unlike Jupiter, which answers it with separate instructions; body fields other
                // than quoteResponse and userPublicKey are not read.
                val body = r.json.obj()
                val qr = body["quoteResponse"].obj()
                val user = body["userPublicKey"].str() ?: return Resp.json(mapOf("error" to "userPublicKey missing"), 400)
                val inMint = qr["inputMint"].str().orEmpty()
                val outMint = qr["outputMint"].str().orEmpty()
                val inAmt = qr["inAmount"].str()?.toBigIntegerOrNull() ?: return Resp.json(mapOf("error" to "quoteResponse missing"), 400)
                val outAmt = qr["outAmount"].str()?.toBigIntegerOrNull() ?: BigInteger.ZERO
                val tx = buildTx(user, "jupiter swap $inMint>$outMint $inAmt", swapDeltas(user, inMint, inAmt, outMint, outAmt))
                    ?: return Resp.json(mapOf("error" to "Invalid userPublicKey"), 400)
                Resp.json(mapOf("swapTransaction" to Base64.getEncoder().encodeToString(tx), "lastValidBlockHeight" to slot() + 150,
                    "prioritizationFeeLamports" to 0, "computeUnitLimit" to 200_000, "simulationError" to null))
            }
            else -> null
        }
    }

    private fun swapDeltas(user: String, inMint: String, inAmt: BigInteger, outMint: String, outAmt: BigInteger) = listOf(
        Delta(user, inMint.takeIf { it != WSOL_MINT }, inAmt.negate()),
        Delta(user, outMint.takeIf { it != WSOL_MINT }, outAmt),
    )

    fun raydium(r: Req): Resp? = when (r.path) {
        "/compute/swap-base-in" -> {
            val inMint = r.q("inputMint").orEmpty()
            val outMint = r.q("outputMint").orEmpty()
            val amount = r.q("amount")?.toBigIntegerOrNull()
            val slippage = r.q("slippageBps")?.toIntOrNull() ?: 50
            val q = amount?.let { quote("solana", inMint, outMint, it) }
            if (q == null) Resp.json(mapOf("id" to java.util.UUID.randomUUID().toString(), "success" to false, "version" to "V1", "msg" to "ROUTE_NOT_FOUND"))
            else Resp.json(mapOf("id" to java.util.UUID.randomUUID().toString(), "success" to true, "version" to "V1", "data" to mapOf(
                "swapType" to "BaseIn", "inputMint" to inMint, "inputAmount" to amount.toString(), "outputMint" to outMint, "outputAmount" to q.outAtomic.toString(),
                "otherAmountThreshold" to (q.outAtomic * BigInteger.valueOf(10_000L - slippage) / BigInteger.valueOf(10_000)).toString(),
                "slippageBps" to slippage, "priceImpactPct" to round2(q.impact * 100), "referrerAmount" to "0",
                "routePlan" to q.pools.map { mapOf("poolId" to it.pairAddress, "inputMint" to inMint, "outputMint" to outMint, "feeMint" to inMint, "feeRate" to 25,
                    "feeAmount" to "0", "remainingAccounts" to emptyList<String>()) })))
        }
        "/transaction/swap-base-in" -> {
            // Body fields other than wallet and swapResponse are not read, and the amounts are
            // taken from the swapResponse as the caller sends it.
            val body = r.json.obj()
            val d = body["swapResponse"].obj()["data"].obj()
            val user = body["wallet"].str().orEmpty()
            val inMint = d["inputMint"].str().orEmpty()
            val outMint = d["outputMint"].str().orEmpty()
            val tx = buildTx(user, "raydium swap $inMint>$outMint", swapDeltas(user, inMint, d["inputAmount"].str()?.toBigIntegerOrNull() ?: BigInteger.ZERO,
                outMint, d["outputAmount"].str()?.toBigIntegerOrNull() ?: BigInteger.ZERO))
            if (tx == null) Resp.json(mapOf("id" to java.util.UUID.randomUUID().toString(), "success" to false, "version" to "V1", "msg" to "INVALID_WALLET"))
            else Resp.json(mapOf("id" to java.util.UUID.randomUUID().toString(), "version" to "V1", "success" to true,
                "data" to listOf(mapOf("transaction" to Base64.getEncoder().encodeToString(tx)))))
        }
        else -> null
    }

    // ---------- Perps order gateway ----------

    /** Margin the gateway holds, by wallet, coin and side: collateral SOL, leverage and entry mark of each open order. */
    private val gatewayOrders = ConcurrentHashMap<String, CopyOnWriteArrayList<DoubleArray>>()

    /**
     * An order: an open moves its collateral from the wallet to the venue at the perp's mark; a close
     * pays back the wallet's margin on that market and side (or the share its collateralSol names) with
     * its PnL at the mark. Answers the unsigned transaction that makes the change and the mark it fills at.
     */
    fun perpsGateway(r: Req): Resp? {
        if (r.method != "POST") return null
        val body = r.json.obj()
        val user = body["walletPublicKey"].str() ?: return Resp.json(mapOf("error" to "walletPublicKey missing"), 400)
        val market = body["market"].str().orEmpty()
        val coin = market.uppercase().removeSuffix("-PERP")
        val mark = perps.markOf(coin) ?: return Resp.json(mapOf("error" to "Unknown market $market"), 400)
        val side = body["side"].str()?.lowercase().orEmpty()
        val key = "$user|$coin|$side"
        val lamports = when (body["action"].str()) {
            "open" -> {
                val collateral = body["collateralSol"].num()?.takeIf { it > 0 } ?: return Resp.json(mapOf("error" to "collateralSol missing"), 400)
                gatewayOrders.getOrPut(key) { CopyOnWriteArrayList() } += doubleArrayOf(collateral, body["leverage"].num() ?: 1.0, mark)
                atomic(collateral, 9).negate()
            }
            "close" -> {
                val dir = if (side == "short") -1 else 1
                val orders = gatewayOrders[key] ?: return Resp.json(mapOf("error" to "No open $side position on $market"), 400)
                // A close of part of the margin (its collateralSol) pays back that share of each order.
                val share = (body["collateralSol"].num()?.div(orders.sumOf { it[0] }) ?: 1.0).coerceIn(0.0, 1.0).let { if (it > 0.999) 1.0 else it }
                val paid = orders.sumOf { (c, lev, entry) -> (c * share * (1 + dir * lev * (mark / entry - 1))).coerceAtLeast(0.0) }
                if (share == 1.0) gatewayOrders.remove(key) else orders.replaceAll { (c, lev, entry) -> doubleArrayOf(c * (1 - share), lev, entry) }
                atomic(paid, 9)
            }
            else -> return Resp.json(mapOf("error" to "Unknown action"), 400)
        }
        val tx = buildTx(user, "perps ${body["action"].str()} $side $market", listOf(Delta(user, null, lamports)))
            ?: return Resp.json(mapOf("error" to "Invalid walletPublicKey"), 400)
        return Resp.json(mapOf("serializedTransaction" to Base64.getEncoder().encodeToString(tx), "executionPriceUsd" to mark))
    }

    // ---------- PumpPortal and pump.fun ----------

    /** Public key of a mint given as a 64-byte secret key or a 32-byte public key, both base58. */
    private fun mintPublicKey(given: String?): String? = given?.let { base58Decode(it) }?.let { b ->
        when (b.size) { 64 -> base58(b.copyOfRange(32, 64)); 32 -> base58(b); else -> null }
    }

    private fun pumpTrade(body: Map<String, Any?>, user: String?, build: Boolean): Resp {
        // The request's slippage and priority fee are not read, so a trade fills at the quote
        // whatever slippage is given and no priority fee is charged, unlike PumpPortal.
        val action = body["action"].str()?.lowercase().orEmpty()
        val amountRaw = body["amount"].str().orEmpty()
        val inSol = body["denominatedInSol"].str().equals("true", true)
        return when (action) {
            "create" -> {
                // A token of the data file marked "launch" is the coin a create with its symbol makes.
                val mint = data.tokens.firstOrNull { it.chain == "solana" && it.raw["launch"] == true && it.symbol.equals(body["tokenMetadata"].obj()["symbol"].str(), true) }?.address
                    ?: mintPublicKey(body["mint"].str()) ?: base58(sha256(("mint|" + toJson(body) + now()).toByteArray()))
                launchedMints[mint] = 6
                val solIn = atomic(amountRaw.toDoubleOrNull() ?: 0.0, 9)
                // A new pump.fun curve: 30 virtual SOL against 1.073 billion virtual tokens.
                val tokensOut = if (solIn > BigInteger.ZERO) BigInteger.valueOf(1_073_000_000_000_000L) * solIn / (BigInteger.valueOf(30_000_000_000L) + solIn) else BigInteger.ZERO
                val deltas = listOf(Delta(user.orEmpty(), null, solIn.negate()), Delta(user.orEmpty(), mint, tokensOut))
                if (!build) return lightning(user, deltas, mapOf("signature" to base58(sha256(("launch|$mint").toByteArray()) + sha256(mint.toByteArray())), "mint" to mint))
                val tx = buildTx(user.orEmpty(), "pump create $mint", deltas, listOf(mint))
                    ?: return Resp.text("Bad Request", "text/plain", 400)
                Resp.bytes(tx)
            }
            "buy", "sell" -> {
                val mint = body["mint"].str().orEmpty()
                val buy = action == "buy"
                val owner = user.orEmpty()
                val amountIn: BigInteger = when {
                    amountRaw.endsWith("%") -> {
                        val pct = amountRaw.removeSuffix("%").toDoubleOrNull() ?: 0.0
                        val bal = if (buy) data.nativeBalance("solana", owner) else data.tokenBalance("solana", owner, mint)
                        java.math.BigDecimal(bal).multiply(java.math.BigDecimal.valueOf(pct / 100)).toBigInteger()
                    }
                    buy && inSol -> atomic(amountRaw.toDoubleOrNull() ?: 0.0, 9)
                    !buy && !inSol -> atomic(amountRaw.toDoubleOrNull() ?: 0.0, decimalsOf(mint))
                    else -> {
                        // Amount given in the other unit: convert through the price.
                        val price = data.priceOf("solana", mint) ?: 0.0
                        val solUsd = data.solUsd()
                        val ui = amountRaw.toDoubleOrNull() ?: 0.0
                        if (buy) atomic(if (solUsd > 0) ui * price / solUsd else 0.0, 9) else atomic(if (price > 0) ui * solUsd / price else 0.0, decimalsOf(mint))
                    }
                }
                val q = if (buy) quote("solana", WSOL_MINT, mint, amountIn) else quote("solana", mint, WSOL_MINT, amountIn)
                    ?: return Resp.text("Bad Request", "text/plain", 400)
                val deltas = if (buy) swapDeltas(owner, WSOL_MINT, amountIn, mint, q!!.outAtomic) else swapDeltas(owner, mint, amountIn, WSOL_MINT, q!!.outAtomic)
                if (!build) return lightning(user, deltas, mapOf("signature" to base58(sha256(toJson(body).toByteArray() + now().toString().toByteArray()) + ByteArray(32))))
                val tx = buildTx(owner, "pump $action $mint $amountIn", deltas) ?: return Resp.text("Bad Request", "text/plain", 400)
                Resp.bytes(tx)
            }
            else -> Resp.text("Bad Request", "text/plain", 400)
        }
    }

    /** A Lightning trade: [deltas] move the balances of the wallet the API key trades for (a key the data gives no wallet moves none). */
    private fun lightning(user: String?, deltas: List<Delta>, answer: Map<String, Any?>): Resp {
        if (user == null) return Resp.json(answer + ("errors" to emptyList<String>()))
        if (overdraws(deltas)) return Resp.json(mapOf("errors" to listOf("Insufficient balance in the Lightning wallet")), 400)
        applyDeltas(deltas)
        return Resp.json(answer + ("errors" to emptyList<String>()))
    }

    fun pumpPortal(r: Req): Resp? = when (r.path) {
        "/api/trade-local" -> pumpTrade(r.json.obj(), r.json.obj()["publicKey"].str(), build = true)
        "/api/trade" -> if (r.q("api-key").isNullOrBlank()) Resp.json(mapOf("errors" to listOf("api-key required")), 400) else pumpTrade(r.json.obj(), data.lightningWallets[r.q("api-key")], build = false)
        else -> null
    }

    /** Multipart form fields (name -> bytes). */
    private fun multipart(r: Req): Map<String, ByteArray> {
        val boundary = r.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        val text = String(r.body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    fun pumpFun(r: Req): Resp? {
        if (r.path != "/api/ipfs" || r.method != "POST") return null
        val f = multipart(r)
        fun s(k: String) = f[k]?.let { String(it, Charsets.UTF_8) }.orEmpty()
        // Nothing is uploaded to IPFS: the image and metadata URIs come from SHA-256 hashes of the
        // bytes, not content identifiers, so they point at nothing.
        val image = "https://ipfs.io/ipfs/Qm" + base58(sha256(f["file"] ?: ByteArray(0))).take(44)
        val metadata = mapOf("name" to s("name"), "symbol" to s("symbol"), "description" to s("description"), "image" to image,
            "showName" to (s("showName") != "false"), "createdOn" to "https://pump.fun", "twitter" to s("twitter"), "telegram" to s("telegram"), "website" to s("website"))
        return Resp.json(mapOf("metadata" to metadata, "metadataUri" to "https://ipfs.io/ipfs/Qm" + base58(sha256(toJson(metadata).toByteArray())).take(44)))
    }

    // ---------- Solana JSON-RPC ----------

    private fun ata(owner: String, mint: String) = base58(sha256("ata|$owner|$mint".toByteArray()))

    private fun tokenAccountJson(owner: String, mint: String, amount: BigInteger, parsed: Boolean): Map<String, Any?> {
        val dec = decimalsOf(mint)
        val info = mapOf("isNative" to false, "mint" to mint, "owner" to owner, "state" to "initialized",
            "tokenAmount" to mapOf("amount" to amount.toString(), "decimals" to dec, "uiAmount" to ui(amount, dec), "uiAmountString" to plain(ui(amount, dec))))
        return mapOf(
            "data" to if (parsed) mapOf("parsed" to mapOf("info" to info, "type" to "account"), "program" to "spl-token", "space" to 165)
            else listOf(Base64.getEncoder().encodeToString(base58Decode(mint)!! + base58Decode(owner)!! + le64(amount) + ByteArray(165 - 72)), "base64"),
            "executable" to false, "lamports" to TOKEN_ACCOUNT_RENT + (if (mint == WSOL_MINT) amount else BigInteger.ZERO), "owner" to TOKEN_PROGRAM, "rentEpoch" to 18446744073709551615.0, "space" to 165,
        )
    }

    private fun le64(v: BigInteger): ByteArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v.toLong()).array()

    private fun mintSupply(mint: String): BigInteger? {
        data.token("solana", mint)?.let { return atomic(it.supply, it.decimals) }
        if (launchedMints.containsKey(mint)) return BigInteger.valueOf(1_000_000_000_000_000L)
        return null
    }

    private fun accountInfo(addr: String, encoding: String?): Any? {
        val parsed = encoding == "jsonParsed"
        mintSupply(addr)?.let { supply ->
            val dec = decimalsOf(addr)
            return mapOf(
                "data" to if (parsed) mapOf("parsed" to mapOf("info" to mapOf("decimals" to dec, "freezeAuthority" to null, "isInitialized" to true,
                    "mintAuthority" to null, "supply" to supply.toString()), "type" to "mint"), "program" to "spl-token", "space" to 82)
                else listOf(Base64.getEncoder().encodeToString(ByteArray(36) + le64(supply) + byteArrayOf(dec.toByte(), 1) + ByteArray(36)), "base64"),
                "executable" to false, "lamports" to 1_461_600, "owner" to TOKEN_PROGRAM, "rentEpoch" to 18446744073709551615.0, "space" to 82)
        }
        // Token accounts are matched through ata(), a SHA-256 of owner and mint, so these
        // addresses differ from the associated token accounts Solana derives for the same owner
        // and mint.
        for ((k, amount) in data.tokenBalances["solana"].orEmpty()) {
            val (owner, mint) = k.split('|')
            if (ata(owner, mint) == addr) return tokenAccountJson(owner, mint, amount, parsed)
        }
        val lamports = data.nativeBalance("solana", addr)
        if (lamports > BigInteger.ZERO) return mapOf("data" to if (parsed) listOf("", "base64") else listOf("", "base64"), "executable" to false,
            "lamports" to lamports, "owner" to SYSTEM_PROGRAM, "rentEpoch" to 18446744073709551615.0, "space" to 0)
        return null
    }

    // The record lists no instructions, inner instructions or log messages, and marks every key
    // writable with only the first as signer, unlike the network's transaction record.
    private fun solTxJson(tx: AcceptedTx, parsed: Boolean): Map<String, Any?> = mapOf(
        "slot" to tx.slot, "blockTime" to tx.timeMs / 1000,
        "meta" to mapOf("err" to null, "fee" to tx.fee, "preBalances" to tx.pre, "postBalances" to tx.post,
            "preTokenBalances" to tx.tokenPre, "postTokenBalances" to tx.tokenPost, "logMessages" to emptyList<String>(), "status" to mapOf("Ok" to null),
            "innerInstructions" to emptyList<Any>()),
        "transaction" to mapOf("signatures" to listOf(tx.signature), "message" to mapOf(
            "accountKeys" to if (parsed) tx.keys.mapIndexed { i, k -> mapOf("pubkey" to k, "signer" to (i == 0), "writable" to true, "source" to "transaction") } else tx.keys,
            "recentBlockhash" to blockhash(tx.timeMs), "instructions" to emptyList<Any>())),
        "version" to 0,
    )

    private fun rpcError(id: Any?, code: Int, message: String) = mapOf("jsonrpc" to "2.0", "error" to mapOf("code" to code, "message" to message), "id" to id)

    /**
     * Accepts a signed transaction: its signature is its first signature slot (as the network names
     * it); the balance changes of a transaction the stand-in built, or the System transfers it holds,
     * are applied, with a 5000-lamport fee per signature. Not enough balance: rejected as the network does.
     */
    private fun submitSol(bytes: ByteArray, apply: Boolean): Pair<AcceptedTx?, String?> {
        val tx = parseSolTx(bytes) ?: return null to "failed to deserialize transaction"
        val sigBytes = tx.signatures.firstOrNull() ?: return null to "transaction has no signatures"
        // Only an all-zero first signature is refused, whereas the network verifies every
        // signature against its signer's key, so any nonzero bytes pass here.
        if (sigBytes.all { it.toInt() == 0 }) return null to "Transaction signature verification failure"
        val signature = base58(sigBytes)
        accepted.firstOrNull { it.signature == signature }?.let { return null to "Transaction simulation failed: This transaction has already been processed" }
        // The message's recent blockhash is never checked, so a transaction built long ago is
        // still accepted, where the network rejects one whose blockhash has expired.
        val payer = tx.keys.first()
        // Only the base 5,000 lamports per signature is charged; compute-budget instructions are
        // not read, so no priority fee is taken as the network would.
        val fee = 5_000L * tx.signatures.size
        val deltas = ArrayList<Delta>()
        deltas += Delta(payer, null, BigInteger.valueOf(-fee))
        pending[hex(sha256(tx.message))]?.let { deltas += it }
        val closed = ArrayList<String>()
        for ((prog, accts, d) in tx.instructions) {
            // A token CloseAccount moves the account's lamports (rent, and a wSOL account's wrapped SOL) to its destination.
            if (tx.keys.getOrNull(prog) == TOKEN_PROGRAM && d.size == 1 && d[0].toInt() == 9 && accts.size >= 2) {
                val key = data.tokenBalances["solana"].orEmpty().entries.firstOrNull { (k, _) -> k.split('|').let { ata(it[0], it[1]) == tx.keys[accts[0]] } } ?: continue
                val (owner, mint) = key.key.split('|')
                deltas += Delta(owner, mint, key.value.negate())
                deltas += Delta(tx.keys[accts[1]], null, TOKEN_ACCOUNT_RENT + if (mint == WSOL_MINT) key.value else BigInteger.ZERO)
                closed += key.key
            }
            // Of a transaction's instructions, only System transfers and token CloseAccount move
            // balances; every other instruction is skipped, whereas the network executes each one.
            if (tx.keys.getOrNull(prog) != SYSTEM_PROGRAM || d.size < 12 || d[0].toInt() != 2 || accts.size < 2) continue
            val lamports = BigInteger.valueOf(ByteBuffer.wrap(d, 4, 8).order(ByteOrder.LITTLE_ENDIAN).long)
            deltas += Delta(tx.keys[accts[0]], null, lamports.negate())
            deltas += Delta(tx.keys[accts[1]], null, lamports)
        }
        // Check every balance the transaction lowers (on Solana; a bridge's other side is credited after).
        val (local, remote) = deltas.partition { it.chain == "solana" }
        val byAccount = local.groupBy { it.owner to it.mint }.mapValues { (_, ds) -> ds.fold(BigInteger.ZERO) { a, d -> a + d.amount } }
        for ((k, total) in byAccount) {
            val have = if (k.second == null) data.nativeBalance("solana", k.first) else data.tokenBalance("solana", k.first, k.second!!)
            if (have + total < BigInteger.ZERO) return null to if (k.second == null && have == BigInteger.ZERO) "Transaction simulation failed: Attempt to debit an account but found no record of a prior credit."
                else "Transaction simulation failed: Error processing Instruction 0: custom program error: 0x1"
        }
        val keys = (tx.keys + byAccount.keys.filter { it.second != null }.map { ata(it.first, it.second!!) }).distinct()
        val natives = keys.map { k -> data.nativeBalance("solana", k) }
        val tokenKeys = byAccount.keys.filter { it.second != null }
        fun tokenBalances() = tokenKeys.map { (owner, mint) ->
            val amount = data.tokenBalance("solana", owner, mint!!)
            val dec = decimalsOf(mint)
            mapOf("accountIndex" to keys.indexOf(ata(owner, mint)), "mint" to mint, "owner" to owner, "programId" to TOKEN_PROGRAM,
                "uiTokenAmount" to mapOf("amount" to amount.toString(), "decimals" to dec, "uiAmount" to ui(amount, dec), "uiAmountString" to plain(ui(amount, dec))))
        }
        val tokenPre = tokenBalances()
        if (!apply) return null to null
        for ((k, total) in byAccount) {
            if (k.second == null) data.addNative("solana", k.first, total) else data.addToken("solana", k.first, k.second!!, total)
        }
        applyDeltas(remote)
        closed.forEach { data.tokenBalances["solana"]?.remove(it) }
        val now = now()
        val rec = AcceptedTx("solana", signature, slot(now), now, keys, natives, keys.map { data.nativeBalance("solana", it) }, tokenPre, tokenBalances(), fee, payer)
        accepted += rec
        return rec to null
    }

    private fun decodeTx(param: Any?, encoding: String?): ByteArray? = param.str()?.let { s ->
        if (encoding == "base64") runCatching { Base64.getDecoder().decode(s) }.getOrNull() else base58Decode(s)
    }

    private fun solanaCall(call: Map<String, Any?>): Map<String, Any?> {
        val id = call["id"]
        val params = call["params"].arr()
        val now = now()
        val ctx = mapOf("slot" to slot(now), "apiVersion" to "2.2.0")
        fun ok(result: Any?) = mapOf("jsonrpc" to "2.0", "result" to result, "id" to id)
        fun value(v: Any?) = ok(mapOf("context" to ctx, "value" to v))
        val cfg = params.lastOrNull().obj()
        return when (call["method"].str()) {
            "getHealth" -> ok("ok")
            "getVersion" -> ok(mapOf("solana-core" to "2.2.0", "feature-set" to 0))
            "getSlot" -> ok(slot(now))
            "getBlockHeight" -> ok(slot(now) - 20_000_000)
            "getLatestBlockhash" -> value(mapOf("blockhash" to blockhash(now), "lastValidBlockHeight" to slot(now) - 20_000_000 + 150))
            "isBlockhashValid" -> value(true)
            "getBalance" -> value(data.nativeBalance("solana", params.firstOrNull().str().orEmpty()))
            "getMinimumBalanceForRentExemption" -> ok((128 + (params.firstOrNull().num()?.toLong() ?: 0L)) * 6_960)
            "getFeeForMessage" -> value(5_000)
            "getRecentPrioritizationFees" -> ok(emptyList<Any>())
            "getAccountInfo" -> value(accountInfo(params.firstOrNull().str().orEmpty(), cfg["encoding"].str()))
            "getMultipleAccounts" -> value(params.firstOrNull().arr().map { accountInfo(it.str().orEmpty(), cfg["encoding"].str()) })
            "getTokenAccountsByOwner" -> {
                val owner = params.firstOrNull().str().orEmpty()
                val filter = params.getOrNull(1).obj()
                val parsed = cfg["encoding"].str() == "jsonParsed"
                val list = data.holdings("solana", owner).filter { (mint, _) ->
                    filter["mint"].str()?.let { it == mint } ?: (filter["programId"].str() == TOKEN_PROGRAM)
                }.map { (mint, amount) -> mapOf("pubkey" to ata(owner, mint), "account" to tokenAccountJson(owner, mint, amount, parsed)) }
                value(list)
            }
            "getTokenAccountBalance" -> {
                val addr = params.firstOrNull().str().orEmpty()
                val hit = data.tokenBalances["solana"].orEmpty().entries.firstOrNull { (k, _) -> k.split('|').let { ata(it[0], it[1]) == addr } }
                    ?: return rpcError(id, -32602, "Invalid param: could not find account")
                val mint = hit.key.split('|')[1]
                val dec = decimalsOf(mint)
                value(mapOf("amount" to hit.value.toString(), "decimals" to dec, "uiAmount" to ui(hit.value, dec), "uiAmountString" to plain(ui(hit.value, dec))))
            }
            "getTokenSupply" -> {
                val mint = params.firstOrNull().str().orEmpty()
                val supply = mintSupply(mint) ?: return rpcError(id, -32602, "Invalid param: not a Token mint")
                val dec = decimalsOf(mint)
                value(mapOf("amount" to supply.toString(), "decimals" to dec, "uiAmount" to ui(supply, dec), "uiAmountString" to plain(ui(supply, dec))))
            }
            "getTokenLargestAccounts" -> {
                val mint = params.firstOrNull().str().orEmpty()
                if (mintSupply(mint) == null) return rpcError(id, -32602, "Invalid param: not a Token mint")
                val dec = decimalsOf(mint)
                val holders = data.tokenBalances["solana"].orEmpty().filterKeys { it.endsWith("|$mint") }.map { (k, v) -> ata(k.substringBefore('|'), mint) to v }.toMutableList()
                data.token("solana", mint)?.let { t -> if (t.priceUsd > 0) holders += ata(t.pairAddress, mint) to atomic(t.liquidityUsd / 2 / t.priceUsd, dec) }
                value(holders.sortedByDescending { it.second }.take(20).map { (a, v) ->
                    mapOf("address" to a, "amount" to v.toString(), "decimals" to dec, "uiAmount" to ui(v, dec), "uiAmountString" to plain(ui(v, dec)))
                })
            }
            "getSignatureStatuses" -> value(params.firstOrNull().arr().map { s ->
                accepted.firstOrNull { it.signature == s.str() }?.let { tx ->
                    mapOf("slot" to tx.slot, "confirmations" to null, "err" to null, "status" to mapOf("Ok" to null), "confirmationStatus" to "finalized")
                }
            })
            "getSignaturesForAddress" -> {
                val addr = params.firstOrNull().str().orEmpty()
                // Only limit is honoured; the before and until cursors of the request are ignored,
                // so paging through history as on the network is not possible.
                val limit = cfg["limit"].num()?.toInt() ?: 1000
                ok(accepted.filter { it.chain == "solana" && addr in it.keys }.reversed().take(limit).map { tx ->
                    mapOf("signature" to tx.signature, "slot" to tx.slot, "err" to null, "memo" to null, "blockTime" to tx.timeMs / 1000, "confirmationStatus" to "finalized")
                })
            }
            "getTransaction" -> ok(accepted.firstOrNull { it.signature == params.firstOrNull().str() }?.let { solTxJson(it, cfg["encoding"].str() == "jsonParsed") })
            "sendTransaction", "simulateTransaction" -> {
                val simulate = call["method"] == "simulateTransaction"
                val bytes = decodeTx(params.firstOrNull(), cfg["encoding"].str()) ?: return rpcError(id, -32602, "invalid transaction: failed to decode")
                if (simulate) {
                    val tx = parseSolTx(bytes)
                    val (_, err) = if (tx != null && tx.signatures.firstOrNull()?.all { it.toInt() == 0 } == true && cfg["sigVerify"] != true) {
                        // Unsigned transactions are simulated without signature checks, as the network does.
                        submitSol(compactU16(tx.signatures.size) + ByteArray(64 * tx.signatures.size).also { it[0] = 1 } + tx.message, apply = false)
                    } else submitSol(bytes, apply = false)
                    // The logs carry only the error text and unitsConsumed is always 0, whereas
                    // the network's simulation returns program logs and the compute units used.
                    return value(mapOf("err" to err?.let { mapOf("InstructionError" to listOf(0, mapOf("Custom" to 1))) }, "logs" to listOfNotNull(err),
                        "accounts" to null, "unitsConsumed" to 0, "returnData" to null))
                }
                val (rec, err) = submitSol(bytes, apply = true)
                if (rec == null) rpcError(id, -32002, err ?: "Transaction rejected") else ok(rec.signature)
            }
            else -> rpcError(id, -32601, "Method not found")
        }
    }

    private fun jsonRpc(r: Req, call: (Map<String, Any?>) -> Map<String, Any?>): Resp? {
        if (r.method != "POST") return null
        return when (val body = r.json) {
            is List<*> -> Resp.json(body.map { call(it.obj()) })
            is Map<*, *> -> Resp.json(call(body.obj()))
            else -> Resp.json(rpcError(null, -32700, "Parse error"))
        }
    }

    fun solanaRpc(r: Req): Resp? = if (r.path == "/" || r.path.isEmpty()) jsonRpc(r, ::solanaCall) else null

    // ---------- EVM JSON-RPC (BSC, Base) ----------

    private fun evmChainId(chain: String) = if (chain == "bsc") 56L else 8453L

    private fun q(v: BigInteger) = "0x" + v.toString(16)
    private fun q(v: Long) = q(BigInteger.valueOf(v))

    private fun word(v: BigInteger) = "0x" + v.toString(16).padStart(64, '0')

    private fun evmCall(chain: String, call: Map<String, Any?>): Map<String, Any?> {
        val id = call["id"]
        val params = call["params"].arr()
        val now = now()
        fun ok(result: Any?) = mapOf("jsonrpc" to "2.0", "id" to id, "result" to result)
        val block = (now - 1_600_000_000_000L) / (if (chain == "bsc") 750 else 2_000)
        return when (call["method"].str()) {
            "eth_chainId" -> ok(q(evmChainId(chain)))
            "net_version" -> ok(evmChainId(chain).toString())
            "eth_blockNumber" -> ok(q(block))
            "eth_gasPrice" -> ok(q(atomic(data.gasPriceGwei[chain] ?: if (chain == "bsc") 0.1 else 0.01, 9)))
            "eth_maxPriorityFeePerGas" -> ok(q(0))
            "eth_getBalance" -> ok(q(data.nativeBalance(chain, params.firstOrNull().str().orEmpty())))
            "eth_getTransactionCount" -> ok(q(evmSent[chain + "|all"]?.toLong() ?: 0L))
            "eth_getCode" -> ok(if (data.token(chain, params.firstOrNull().str().orEmpty()) != null) "0x6080604052" else "0x")
            "eth_estimateGas" -> {
                val tx = params.firstOrNull().obj()
                val d = tx["data"].str()?.removePrefix("0x").orEmpty()
                val bytes = d.chunked(2)
                // The estimate is the calldata's intrinsic gas (21,000 plus 4 per zero byte and 16
                // per other byte) plus a flat 60,000 when there is data; the call is never
                // executed. Example: data "0x00ff" gives 21,000 + 4 + 16 + 60,000 = 81,020.
                ok(q(21_000L + bytes.sumOf { if (it == "00") 4L else 16L } + if (d.isEmpty()) 0 else 60_000))
            }
            "eth_call" -> {
                val tx = params.firstOrNull().obj()
                val to = tx["to"].str().orEmpty()
                val d = tx["data"].str()?.removePrefix("0x")?.lowercase().orEmpty()
                val t = data.token(chain, to)
                fun arg(i: Int) = "0x" + d.substring(8 + i * 64 + 24, 8 + (i + 1) * 64)
                val held = data.tokenBalances[chain].orEmpty().keys.any { it.endsWith("|" + to.lowercase()) }
                when {
                    d.startsWith("70a08231") && d.length >= 72 && (t != null || held) -> ok(word(data.tokenBalance(chain, arg(0), to)))
                    t == null -> ok("0x")
                    d.startsWith("313ce567") -> ok(word(BigInteger.valueOf(t.decimals.toLong())))
                    d.startsWith("18160ddd") -> ok(word(atomic(t.supply, t.decimals)))
                    d.startsWith("dd62ed3e") -> ok(word(BigInteger.ZERO))
                    d.startsWith("95d89b41") -> ok(abiString(t.symbol))
                    d.startsWith("06fdde03") -> ok(abiString(t.name))
                    else -> ok("0x")
                }
            }
            "eth_sendRawTransaction" -> {
                val raw = params.firstOrNull().str()?.removePrefix("0x").orEmpty()
                if (raw.isEmpty()) return rpcError(id, -32000, "rlp: empty input")
                // The raw transaction is neither RLP-decoded nor signature-checked, and its hash
                // is SHA-256 of the bytes, whereas Ethereum chains hash with Keccak-256.
                val hash = "0x" + hex(sha256(raw.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
                // A bridge call the stand-in built moves its balances, unless the sender lacks them.
                val bridgeKey = evmPending.keys.firstOrNull { raw.lowercase().contains(it) }
                val deltas = bridgeKey?.let { evmPending[it] }.orEmpty()
                if (overdraws(deltas.filter { it.chain == chain })) return rpcError(id, -32000, "insufficient funds for transfer")
                bridgeKey?.let { evmPending.remove(it) }
                // Only balance changes of a bridge call built by lifi are applied; the
                // transaction's value and gas are never debited from the sender as on the chain.
                applyDeltas(deltas)
                val rec = AcceptedTx(chain, hash, block, now, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), 21_000, null)
                accepted += rec
                evmSent.merge(chain + "|all", 1, Int::plus)
                ok(hash)
            }
            "eth_getTransactionReceipt" -> ok(accepted.firstOrNull { it.chain == chain && it.signature.equals(params.firstOrNull().str(), true) }?.let { tx ->
                mapOf("transactionHash" to tx.signature, "status" to "0x1", "blockNumber" to q(tx.slot), "gasUsed" to q(tx.fee), "logs" to emptyList<Any>(),
                    "effectiveGasPrice" to q(atomic(data.gasPriceGwei[chain] ?: 0.1, 9)), "type" to "0x0")
            })
            "eth_getTransactionByHash" -> ok(accepted.firstOrNull { it.chain == chain && it.signature.equals(params.firstOrNull().str(), true) }?.let { tx ->
                mapOf("hash" to tx.signature, "blockNumber" to q(tx.slot))
            })
            "eth_getLogs" -> ok(emptyList<Any>())
            else -> rpcError(id, -32601, "the method ${call["method"].str()} does not exist/is not available")
        }
    }

    private fun abiString(s: String): String {
        val b = s.toByteArray()
        val padded = hex(b).padEnd(((b.size + 31) / 32).coerceAtLeast(1) * 64, '0')
        return "0x" + "20".padStart(64, '0') + b.size.toString(16).padStart(64, '0') + padded
    }

    fun evmRpc(chain: String): Handler = { r -> jsonRpc(r) { evmCall(chain, it) } }

    fun oneRpc(r: Req): Resp? = when (r.path) {
        "/bnb" -> jsonRpc(r) { evmCall("bsc", it) }
        "/base" -> jsonRpc(r) { evmCall("base", it) }
        else -> null
    }

    // ---------- LI.FI bridge quotes (Solana <-> BSC/Base) ----------

    /** Balance changes of EVM transactions the stand-in built, by their calldata (hex without 0x). */
    private val evmPending = ConcurrentHashMap<String, List<Delta>>()

    /** Whether a debit among [deltas] takes more than its account holds. */
    private fun overdraws(deltas: List<Delta>) = deltas.any { d ->
        d.amount < BigInteger.ZERO && (if (d.mint == null) data.nativeBalance(d.chain, d.owner) else data.tokenBalance(d.chain, d.owner, d.mint)) + d.amount < BigInteger.ZERO
    }

    private fun applyDeltas(deltas: List<Delta>) = deltas.forEach { d ->
        if (d.mint == null) data.addNative(d.chain, d.owner, d.amount) else data.addToken(d.chain, d.owner, d.mint, d.amount)
    }

    private fun lifiChain(id: String?): String? = when (id?.uppercase()) {
        "SOL", "1151111081099710" -> "solana"
        "56", "BSC" -> "bsc"
        "8453", "BAS" -> "base"
        else -> null
    }

    private fun isNative(chain: String, token: String) = if (chain == "solana") token == SYSTEM_PROGRAM || token == WSOL_MINT
        else token.equals("0x0000000000000000000000000000000000000000", true) || token.equals(EVM_NATIVE, true)

    private fun wrappedNative(chain: String) = when (chain) { "solana" -> WSOL_MINT; "bsc" -> WBNB_BSC; else -> WETH_BASE }

    private fun decimalsOn(chain: String, token: String) = when {
        isNative(chain, token) -> if (chain == "solana") 9 else 18
        chain == "solana" -> decimalsOf(token)
        else -> data.token(chain, token)?.decimals ?: 18
    }

    /** USD value of [amount] of a token: through its pool to the native coin where there is one, else at the file's price. */
    private fun usdOf(chain: String, token: String, amount: BigInteger): Double? {
        val native = wrappedNative(chain)
        val nativeUsd = data.priceOf(chain, native)
        if (unsellable(chain, token)) return null
        if (isNative(chain, token)) return nativeUsd?.let { ui(amount, decimalsOn(chain, token)) * it }
        if (nativeUsd != null) quote(chain, token, native, amount)?.let { return ui(it.outAtomic, decimalsOn(chain, native)) * nativeUsd }
        return data.priceOf(chain, token)?.let { ui(amount, decimalsOn(chain, token)) * it }
    }

    /** Atomic amount of a token that [usd] buys: through its pool from the native coin where there is one, else at the file's price. */
    private fun amountFor(chain: String, token: String, usd: Double): BigInteger? {
        val native = wrappedNative(chain)
        val nativeUsd = data.priceOf(chain, native)?.takeIf { it > 0 }
        if (isNative(chain, token)) return nativeUsd?.let { atomic(usd / it, decimalsOn(chain, token)) }
        if (nativeUsd != null) quote(chain, native, token, atomic(usd / nativeUsd, decimalsOn(chain, native)))?.let { return it.outAtomic }
        return data.priceOf(chain, token)?.takeIf { it > 0 }?.let { atomic(usd / it, decimalsOn(chain, token)) }
    }

    /**
     * A bridge quote with its transaction: from Solana an unsigned transaction the app signs, from an
     * EVM chain a call to the bridge contract. When it is submitted the sender is debited and the
     * receiver credited on the other chain; 0.3% bridge fee.
     */
    fun lifi(r: Req): Resp? {
        if (r.path != "/v1/quote") return null
        val from = lifiChain(r.q("fromChain"))
        val to = lifiChain(r.q("toChain"))
        val fromToken = r.q("fromToken").orEmpty()
        val toToken = r.q("toToken").orEmpty()
        val amount = r.q("fromAmount")?.toBigIntegerOrNull()
        val fromAddress = r.q("fromAddress").orEmpty()
        val toAddress = r.q("toAddress").orEmpty()
        if (from == null || to == null || amount == null || amount <= BigInteger.ZERO || fromAddress.isBlank() || toAddress.isBlank()) {
            return Resp.json(mapOf("message" to "Invalid quote request", "code" to 1000), 400)
        }
        val inUsd = usdOf(from, fromToken, amount) ?: 0.0
        // Every quote takes a flat 0.3% of the input's USD value and lists no gas costs, while
        // LI.FI quotes depend on the route and tool chosen and include gas estimates.
        val fee = inUsd * 0.003
        val out = amountFor(to, toToken, inUsd - fee)?.takeIf { it > BigInteger.ZERO }
            ?: return Resp.json(mapOf("message" to "No available quotes for the requested transfer", "code" to 1002), 404)
        val slippage = r.q("slippage")?.toDoubleOrNull() ?: 0.005
        val deltas = listOf(
            Delta(fromAddress, fromToken.takeUnless { isNative(from, it) }, amount.negate(), from),
            Delta(toAddress, toToken.takeUnless { isNative(to, it) }, out, to),
        )
        val txRequest: Map<String, Any?> = if (from == "solana") {
            val tx = buildTx(fromAddress, "lifi bridge $fromToken>$to:$toToken $amount", deltas)
                ?: return Resp.json(mapOf("message" to "Invalid fromAddress", "code" to 1000), 400)
            mapOf("data" to Base64.getEncoder().encodeToString(tx))
        } else {
            val calldata = hex(sha256("lifi|$from|$fromToken|$amount|$to|$toToken|$toAddress|${now()}".toByteArray()))
            evmPending[calldata] = deltas
            mapOf("from" to fromAddress, "to" to LIFI_DIAMOND, "chainId" to evmChainId(from), "data" to "0x$calldata",
                "value" to q(if (isNative(from, fromToken)) amount else BigInteger.ZERO), "gasLimit" to q(350_000L),
                "gasPrice" to q(atomic(data.gasPriceGwei[from] ?: 0.1, 9)))
        }
        return Resp.json(mapOf(
            "type" to "lifi", "tool" to "standin-bridge",
            "action" to mapOf("fromChainId" to r.q("fromChain"), "toChainId" to r.q("toChain"), "fromAmount" to amount.toString(), "slippage" to slippage,
                "fromToken" to mapOf("address" to fromToken, "decimals" to decimalsOn(from, fromToken)),
                "toToken" to mapOf("address" to toToken, "decimals" to decimalsOn(to, toToken)),
                "fromAddress" to fromAddress, "toAddress" to toAddress),
            "estimate" to mapOf("fromAmount" to amount.toString(), "toAmount" to out.toString(),
                "toAmountMin" to java.math.BigDecimal(out).multiply(java.math.BigDecimal.valueOf(1 - slippage)).toBigInteger().toString(),
                "approvalAddress" to if (from != "solana" && !isNative(from, fromToken)) LIFI_DIAMOND else null,
                "fromAmountUSD" to plain(inUsd), "toAmountUSD" to plain(inUsd - fee),
                "feeCosts" to listOf(mapOf("name" to "Bridge fee", "amountUSD" to plain(fee))), "gasCosts" to emptyList<Any>()),
            "transactionRequest" to txRequest,
        ))
    }

    // ---------- Blockscout and safety checks ----------

    fun blockscout(r: Req): Resp? {
        val seg = r.url.pathSegments
        if (seg.size != 5 || seg[0] != "api" || seg[1] != "v2" || seg[2] != "addresses" || seg[4] != "tokens") return null
        val owner = seg[3]
        // Zero balances are left out and all holdings come in one page, with next_page_params
        // always null, so no paging happens as on Blockscout.
        return Resp.json(mapOf("items" to data.holdings("bsc", owner).filter { it.value > BigInteger.ZERO }.map { (addr, amount) ->
            val t = data.token("bsc", addr)
            mapOf("token" to mapOf("address" to (t?.address ?: addr), "symbol" to t?.symbol, "name" to t?.name, "decimals" to (t?.decimals ?: 18).toString(),
                "type" to "ERC-20", "exchange_rate" to t?.priceUsd?.let { plain(it) }), "value" to amount.toString())
        }, "next_page_params" to null))
    }

    private fun flag(t: Token, key: String) = if (t.risk[key] == true) "1" else "0"

    fun goPlus(r: Req): Resp? {
        val seg = r.url.pathSegments
        if (seg.size != 4 || seg[2] != "token_security") return null
        val chain = when (seg[3]) { "56" -> "bsc"; "8453" -> "base"; "1" -> "ethereum"; "solana" -> "solana"; else -> seg[3] }
        val result = r.q("contract_addresses").orEmpty().split(',').mapNotNull { a -> data.token(chain, a.trim())?.let { t ->
            a.trim().lowercase() to mapOf(
                "token_name" to t.name, "token_symbol" to t.symbol, "total_supply" to plain(t.supply), "holder_count" to (t.holders ?: 0).toString(),
                "is_honeypot" to flag(t, "honeypot"), "cannot_sell_all" to flag(t, "cannotSellAll"), "cannot_buy" to flag(t, "cannotBuy"),
                "transfer_pausable" to flag(t, "pausable"), "is_blacklisted" to flag(t, "blacklist"), "is_mintable" to flag(t, "mintable"),
                "owner_change_balance" to flag(t, "ownerChangeBalance"), "trading_cooldown" to flag(t, "cooldown"), "hidden_owner" to flag(t, "hiddenOwner"),
                "selfdestruct" to flag(t, "selfdestruct"), "is_open_source" to if (t.risk["closedSource"] == true) "0" else "1", "is_in_dex" to "1",
                "buy_tax" to plain((t.risk["buyTax"].num() ?: 0.0) / 100), "sell_tax" to plain((t.risk["sellTax"].num() ?: 0.0) / 100),
            )
        } }.toMap()
        return Resp.json(mapOf("code" to 1, "message" to "OK", "result" to result))
    }

    fun honeypot(r: Req): Resp? {
        if (r.path != "/v2/IsHoneypot") return null
        val addr = r.q("address").orEmpty()
        // A missing or unknown chainID falls back to BSC, and the answer comes from the token's
        // risk flags in the data file; no buy or sell is simulated.
        val chain = when (r.q("chainID")) { "8453" -> "base"; "1" -> "ethereum"; else -> "bsc" }
        val t = data.token(chain, addr) ?: return Resp.json(mapOf("code" to 404, "error" to "Token not found"), 404)
        val honeypot = t.risk["honeypot"] == true
        return Resp.json(mapOf(
            "token" to mapOf("name" to t.name, "symbol" to t.symbol, "decimals" to t.decimals, "address" to t.address, "totalHolders" to (t.holders ?: 0)),
            "summary" to mapOf("risk" to if (honeypot) "honeypot" else "low", "riskLevel" to if (honeypot) 100 else 1),
            "simulationSuccess" to true,
            "honeypotResult" to mapOf("isHoneypot" to honeypot),
            "simulationResult" to mapOf("buyTax" to (t.risk["buyTax"].num() ?: 0.0), "sellTax" to (if (honeypot) 100.0 else t.risk["sellTax"].num() ?: 0.0),
                "transferTax" to 0.0, "buyGas" to "150000", "sellGas" to "160000"),
            "pair" to mapOf("pair" to mapOf("address" to t.pairAddress), "liquidity" to t.liquidityUsd),
        ))
    }

    fun rugCheck(r: Req): Resp? {
        val seg = r.url.pathSegments
        if (seg.size != 5 || seg[1] != "tokens" || seg[3] != "report" || seg[4] != "summary") return null
        val t = data.token("solana", seg[2]) ?: return Resp.json(mapOf("error" to "not found"), 400)
        val risks = t.risk["risks"].arr().map { it.obj() }.map { rk ->
            mapOf("name" to rk["name"].str(), "value" to rk["value"].str().orEmpty(), "description" to rk["description"].str().orEmpty(),
                "score" to (rk["score"].num()?.toInt() ?: 0), "level" to (rk["level"].str() ?: "warn"))
        }
        val score = risks.sumOf { it["score"] as Int } + 1
        return Resp.json(mapOf("tokenProgram" to TOKEN_PROGRAM, "tokenType" to "", "risks" to risks, "score" to score,
            "score_normalised" to minOf(100, score / 100), "rugged" to (t.risk["rugged"] == true)))
    }
}
