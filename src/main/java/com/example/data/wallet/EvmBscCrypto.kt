package com.example.data.wallet

import java.io.ByteArrayOutputStream
import java.math.BigInteger

import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.math.ec.FixedPointCombMultiplier

/**
 * secp256k1 keys and signing for BSC / Base (EVM) through BouncyCastle: BIP-32 derivation of
 * m/44'/60'/0'/0/0, addresses from Keccak-256, ERC-20 and router call data, and EIP-155 legacy
 * transactions.
 */
object EvmBscCrypto {
    private val CURVE = CustomNamedCurves.getByName("secp256k1")
    private val N: BigInteger = CURVE.n
    private val HALF_N: BigInteger = N.shiftRight(1)
    private const val HARDENED = 0x80000000L

    /** m/44'/60'/0'/0/0, the first Ethereum account. */
    private val ETHEREUM_PATH = longArrayOf(44L or HARDENED, 60L or HARDENED, 0L or HARDENED, 0L, 0L)

    /** Domain label for the companion key of a wallet imported as a bare Ed25519 seed. */
    private val COMPANION_LABEL = "evm-companion-secp256k1".toByteArray(Charsets.UTF_8)

    private val EVM_ADDRESS_REGEX = Regex("^0x[0-9a-fA-F]{40}$")
    private const val HEX_DIGITS = "0123456789abcdef"

    fun isValidEvmAddress(address: String): Boolean = EVM_ADDRESS_REGEX.matches(address)

    /** 8453 for Base ("base" or "8453"), 56 for BSC, the same split as BscRpcRepository.isBaseChain. */
    fun resolveEvmChainId(chainKey: String): Long {
        val key = chainKey.trim()
        return if (key.equals("base", ignoreCase = true) || key == "8453") 8453L else 56L
    }

    /** BIP-32 secp256k1 derivation of m/44'/60'/0'/0/0 from a BIP-39 seed. */
    fun deriveEthereumBscKey(seed: ByteArray): ByteArray {
        var i = SolanaCrypto.hmacSha512("Bitcoin seed".toByteArray(Charsets.UTF_8), seed)
        var key = i.copyOfRange(0, 32)
        var chainCode = i.copyOfRange(32, 64)
        for (index in ETHEREUM_PATH) {
            val data = if (index and HARDENED != 0L) {
                ByteArray(1) + key + SolanaCrypto.ser32(index)
            } else {
                publicPoint(key).getEncoded(true) + SolanaCrypto.ser32(index)
            }
            i = SolanaCrypto.hmacSha512(chainCode, data)
            data.fill(0)
            val child = BigInteger(1, i.copyOfRange(0, 32)).add(BigInteger(1, key)).mod(N)
            key.fill(0)
            key = toBytes32(child)
            chainCode = i.copyOfRange(32, 64)
        }
        i.fill(0)
        chainCode.fill(0)
        return key
    }

    /**
     * A secp256k1 key tied to an Ed25519 seed, for wallets imported without a mnemonic: the
     * Keccak-256 of a domain label and the seed, hashed again until it is a valid key.
     */
    fun deriveDeterministicCompanionKey(edSeed32: ByteArray): ByteArray {
        var candidate = keccak256(COMPANION_LABEL + edSeed32)
        while (true) {
            val k = BigInteger(1, candidate)
            if (k.signum() > 0 && k < N) return candidate
            candidate = keccak256(candidate)
        }
    }

    /** The EIP-55 checksummed address of a private key. */
    fun deriveAddress(privateKey32: ByteArray): String {
        // Uncompressed public key without its 0x04 prefix; the address is the last 20 bytes of its hash.
        val pub = publicPoint(privateKey32).getEncoded(false)
        val hash = keccak256(pub.copyOfRange(1, pub.size))
        return toChecksumAddress(toHexNoPrefix(hash.copyOfRange(12, 32)))
    }

    fun toHexNoPrefix(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        bytes.forEach { b ->
            val v = b.toInt() and 0xFF
            sb.append(HEX_DIGITS[v ushr 4]).append(HEX_DIGITS[v and 0x0F])
        }
        return sb.toString()
    }

    /** Accepts an optional 0x prefix; an odd digit count reads as if led by a zero. */
    fun hexToBytes(hex: String): ByteArray {
        var clean = hex.trim()
        if (clean.startsWith("0x") || clean.startsWith("0X")) clean = clean.substring(2)
        if (clean.length % 2 == 1) clean = "0$clean"
        return ByteArray(clean.length / 2) { idx ->
            clean.substring(idx * 2, idx * 2 + 2).toInt(16).toByte()
        }
    }

    /** balanceOf(address) */
    fun encodeErc20BalanceOfCall(ownerAddressHex: String): String =
        "0x" + selector("balanceOf(address)") + abiAddress(ownerAddressHex)

    /** allowance(address,address) */
    fun encodeErc20AllowanceCall(ownerAddressHex: String, spenderAddressHex: String): String =
        "0x" + selector("allowance(address,address)") + abiAddress(ownerAddressHex) + abiAddress(spenderAddressHex)

    /** Uniswap V2 router swapExactTokensForETHSupportingFeeOnTransferTokens. */
    fun encodeUniswapV2SwapExactTokensForEthSupportingFeeData(
        amountIn: BigInteger,
        amountOutMin: BigInteger,
        path: List<String>,
        to: String,
        deadline: Long,
    ): String {
        val sb = StringBuilder("0x")
        sb.append(selector("swapExactTokensForETHSupportingFeeOnTransferTokens(uint256,uint256,address[],address,uint256)"))
        sb.append(abiUint(amountIn))
        sb.append(abiUint(amountOutMin))
        // The dynamic path array sits after the five head words.
        sb.append(abiUint(BigInteger.valueOf(5L * 32)))
        sb.append(abiAddress(to))
        sb.append(abiUint(BigInteger.valueOf(deadline)))
        sb.append(abiUint(BigInteger.valueOf(path.size.toLong())))
        path.forEach { sb.append(abiAddress(it)) }
        return sb.toString()
    }

    /**
     * A signed legacy transaction with EIP-155 replay protection, as 0x-prefixed RLP hex for
     * eth_sendRawTransaction.
     */
    fun signLegacyTransactionHex(
        privateKey32: ByteArray,
        chainId: Long,
        nonce: BigInteger,
        gasPriceWei: BigInteger,
        gasLimit: BigInteger,
        toAddressHex: String,
        valueWei: BigInteger,
        dataHex: String,
    ): String {
        val to = hexToBytes(toAddressHex)
        val data = hexToBytes(dataHex)
        val chain = BigInteger.valueOf(chainId)
        val fields = listOf(rlpInt(nonce), rlpInt(gasPriceWei), rlpInt(gasLimit), rlpBytes(to), rlpInt(valueWei), rlpBytes(data))
        // EIP-155 signs the fields followed by chainId, 0, 0.
        val sigHash = keccak256(rlpList(fields + listOf(rlpInt(chain), rlpInt(BigInteger.ZERO), rlpInt(BigInteger.ZERO))))
        val sig = sign(sigHash, privateKey32)
        val v = BigInteger.valueOf(sig.recId.toLong()).add(chain.multiply(BigInteger.TWO)).add(BigInteger.valueOf(35))
        val signed = rlpList(fields + listOf(rlpInt(v), rlpInt(sig.r), rlpInt(sig.s)))
        return "0x" + toHexNoPrefix(signed)
    }

    private fun keccak256(input: ByteArray): ByteArray {
        val digest = KeccakDigest(256)
        digest.update(input, 0, input.size)
        val out = ByteArray(32)
        digest.doFinal(out, 0)
        return out
    }

    /** Deterministic ECDSA (RFC 6979) with low s, as Ethereum requires. */
    private fun sign(hash32: ByteArray, privateKey32: ByteArray): EvmSignature {
        val d = BigInteger(1, privateKey32)
        val e = BigInteger(1, hash32)
        val kCalculator = HMacDSAKCalculator(SHA256Digest())
        kCalculator.init(N, d, hash32)
        while (true) {
            val k = kCalculator.nextK()
            val p = FixedPointCombMultiplier().multiply(CURVE.g, k).normalize()
            val r = p.affineXCoord.toBigInteger().mod(N)
            if (r.signum() == 0) continue
            var s = k.modInverse(N).multiply(e.add(d.multiply(r))).mod(N)
            if (s.signum() == 0) continue
            // The recovery id is the parity of R's y; negating s flips it.
            var recId = if (p.affineYCoord.toBigInteger().testBit(0)) 1 else 0
            if (s > HALF_N) {
                s = N.subtract(s)
                recId = recId xor 1
            }
            return EvmSignature(recId, r, s)
        }
    }

    private fun publicPoint(privateKey32: ByteArray): ECPoint =
        FixedPointCombMultiplier().multiply(CURVE.g, BigInteger(1, privateKey32)).normalize()

    private fun toChecksumAddress(lowerHex40: String): String {
        val hash = toHexNoPrefix(keccak256(lowerHex40.toByteArray(Charsets.US_ASCII)))
        val sb = StringBuilder("0x")
        lowerHex40.forEachIndexed { idx, c ->
            sb.append(if (c.isLetter() && hash[idx].digitToInt(16) >= 8) c.uppercaseChar() else c)
        }
        return sb.toString()
    }

    private fun selector(signature: String): String =
        toHexNoPrefix(keccak256(signature.toByteArray(Charsets.US_ASCII)).copyOfRange(0, 4))

    private fun abiAddress(addressHex: String): String =
        addressHex.trim().removePrefix("0x").removePrefix("0X").lowercase().padStart(64, '0')

    private fun abiUint(value: BigInteger): String = value.toString(16).padStart(64, '0')

    private fun toBytes32(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }

    /** An RLP integer: big-endian without leading zeros, zero as the empty string. */
    private fun rlpInt(value: BigInteger): ByteArray {
        if (value.signum() == 0) return rlpBytes(ByteArray(0))
        val raw = value.toByteArray()
        return rlpBytes(if (raw[0] == 0.toByte()) raw.copyOfRange(1, raw.size) else raw)
    }

    private fun rlpBytes(bytes: ByteArray): ByteArray =
        if (bytes.size == 1 && (bytes[0].toInt() and 0xFF) < 0x80) bytes else rlpLength(bytes.size, 0x80) + bytes

    private fun rlpList(items: List<ByteArray>): ByteArray {
        val body = ByteArrayOutputStream()
        items.forEach { body.write(it) }
        val payload = body.toByteArray()
        return rlpLength(payload.size, 0xC0) + payload
    }

    private fun rlpLength(length: Int, offset: Int): ByteArray {
        if (length < 56) return byteArrayOf((offset + length).toByte())
        val lenBytes = BigInteger.valueOf(length.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return byteArrayOf((offset + 55 + lenBytes.size).toByte()) + lenBytes
    }
}
