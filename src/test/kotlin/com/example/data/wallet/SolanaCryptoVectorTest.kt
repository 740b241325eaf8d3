/*
 * Checks SolanaCrypto's Ed25519 key handling against an RFC 8032 vector: the public key derived
 * from a 32-byte secret, and the 64-byte secret key laid out as the secret followed by the public
 * key.
 */
package com.example.data.wallet

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class SolanaCryptoVectorTest {
    private fun hex(s: String) = EvmBscCrypto.hexToBytes(s)

    /** RFC 8032 section 7.1, TEST 1. */
    @Test
    fun ed25519PublicKeyMatchesRfc8032Test1() {
        val secret = hex("9d68b2611d09c6f951f6cec145ff2f35cd9047342d34e1508eb9f3485dc22c1f")
        val public = hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a")
        assertArrayEquals(public, SolanaCrypto.derivePublicKey(secret))
        assertArrayEquals(secret + public, SolanaCrypto.buildSolanaSecretKey64(secret))
    }
}
