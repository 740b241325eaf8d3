/*
 * Round-trips a dev wallet through its recovery phrase. One manager generates and persists a
 * wallet and reveals a 12-word mnemonic. A second manager imports that phrase, and both must end
 * with the same Solana and EVM addresses.
 */
package com.example.data.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DevWalletImportRoundTripTest {
    @Test
    fun importedPhraseGivesSameSolanaAndBscAddresses() {
        val context = RuntimeEnvironment.getApplication()
        val original = SolanaDevWalletManager(context, "wallet_test_a", "wallet_test_alias_a")
        val created = original.generateAndPersistWallet()
        val phrase = original.revealSecuritySecrets().getOrThrow().mnemonicPhrase
        assertEquals(12, phrase.split(" ").size)

        // The second manager gets its own pair of names, so its addresses come from the imported
        // phrase and not from the first manager's stored wallet.
        val second = SolanaDevWalletManager(context, "wallet_test_b", "wallet_test_alias_b")
        val imported = second.importMnemonic(phrase).getOrThrow()

        assertTrue(SolanaCrypto.isValidSolanaAddress(created.publicAddress))
        assertTrue(EvmBscCrypto.isValidEvmAddress(created.evmAddress))
        assertEquals(created.publicAddress, imported.publicAddress)
        assertEquals(created.evmAddress, imported.evmAddress)
    }
}
