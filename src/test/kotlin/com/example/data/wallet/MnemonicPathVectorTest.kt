/*
 * Pins each step from the well-known all-abandon BIP-39 phrase to addresses. The 64-byte seed is
 * checked first, then the EVM address from deriveEthereumBscKey and the Solana address from
 * deriveSolanaPath. Checking the seed on its own shows whether a mismatch comes from seed
 * derivation or from key derivation.
 */
package com.example.data.wallet

import cash.z.ecc.android.bip39.Mnemonics
import cash.z.ecc.android.bip39.toSeed
import org.junit.Assert.assertEquals
import org.junit.Test

class MnemonicPathVectorTest {
    private val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"

    @Test
    fun abandonAboutPhraseGivesKnownAddresses() {
        val seed = Mnemonics.MnemonicCode(phrase).toSeed()
        assertEquals(
            "5eb00bbddcf069084889a8ab9155568165f5c453ccb85e70811aaed6f6da5fc19a5ac40b389cd370d086206dec8aa6c43daea6690f20ad3d8d48b2d2ce9e38e4",
            EvmBscCrypto.toHexNoPrefix(seed),
        )
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", EvmBscCrypto.deriveAddress(EvmBscCrypto.deriveEthereumBscKey(seed)))
        assertEquals("HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk", SolanaCrypto.encodeBase58(SolanaCrypto.derivePublicKey(SolanaCrypto.deriveSolanaPath(seed))))
    }
}
