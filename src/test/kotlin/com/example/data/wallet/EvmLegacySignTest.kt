/*
 * Signs the EIP-155 example transaction with EvmBscCrypto.signLegacyTransactionHex and requires
 * the exact raw transaction hex.
 */
package com.example.data.wallet

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Test

class EvmLegacySignTest {
    /** The worked example in EIP-155. */
    @Test
    fun signsEip155Example() {
        val raw = EvmBscCrypto.signLegacyTransactionHex(
            privateKey32 = EvmBscCrypto.hexToBytes("4646464646464646464646464646464646464646464646464646464646464646"),
            chainId = 1L,
            nonce = BigInteger.valueOf(9),
            gasPriceWei = BigInteger.valueOf(20_000_000_000L),
            gasLimit = BigInteger.valueOf(21_000),
            toAddressHex = "0x3535353535353535353535353535353535353535",
            valueWei = BigInteger.TEN.pow(18),
            dataHex = "0x",
        )
        // A fixed expected signature holds only if signing is deterministic, so the same key and
        // fields must always give the same r and s. Every byte of the encoding, including the
        // EIP-155 v value, is pinned as well.
        assertEquals(
            "0xf86c098504a817c800825208943535353535353535353535353535353535353535880de0b6b3a7640000" +
                "8025a028ef61340bd939bc2195fe537567866003e1a15d3c71ff63e1590620aa636276a067cbe9d8997f761aecb703304b3800ccf555c9f3dc64214b297fb1966a3b6d83",
            raw,
        )
    }
}
