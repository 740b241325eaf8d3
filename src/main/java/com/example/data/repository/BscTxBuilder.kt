package com.example.data.repository

import java.math.BigInteger

/**
 * Hex quantities and ERC-20 read call data for the BSC / Base JSON-RPC calls.
 */
object BscTxBuilder {

    /** An empty quantity ("0x" or blank) reads as zero. */
    fun fromHex(hex: String): BigInteger {
        val cleaned = hex.trim().removePrefix("0x").removePrefix("0X")
        if (cleaned.isBlank()) return BigInteger.ZERO
        return BigInteger(cleaned, 16)
    }

    /** The 20 bytes of a 0x address. */
    fun addressHexToBytes(addressHex: String): ByteArray {
        val cleaned = addressHex.trim().removePrefix("0x").removePrefix("0X")
        require(cleaned.length == 40) { "Invalid EVM address: $addressHex" }
        return ByteArray(20) { i -> cleaned.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
    }

    /** balanceOf(address) */
    fun balanceOfCalldata(owner: ByteArray): String = "0x70a08231" + abiWord(owner)

    /** allowance(address,address) */
    fun allowanceCalldata(owner: ByteArray, spender: ByteArray): String = "0xdd62ed3e" + abiWord(owner) + abiWord(spender)

    /** decimals() */
    fun decimalsCalldata(): String = "0x313ce567"

    // Left-pads the bytes to one 32-byte ABI word.
    private fun abiWord(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }.padStart(64, '0')
}
