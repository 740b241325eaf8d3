/*
 * Cross-checks the helpers that build or inspect raw BSC and Solana data. BscTxBuilder's BEP-20
 * calldata is compared with EvmBscCrypto's encoder, and hex quantities are parsed. A dev wallet's
 * Ed25519 signature over a hand-built legacy message is verified with BouncyCastle.
 * PumpPortalRepository's byte check is run on a real signed transfer and on inputs that are not
 * transactions.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import com.example.data.wallet.SolanaCrypto
import com.example.data.wallet.SolanaDevWalletManager
import java.math.BigInteger
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChainRpcHelpersTest {
    private val owner = "0x8894E0a0c962CB723c1976a4421c95949bE2D4E3"
    private val spender = "0x10ED43C718714eb63d5aA57B78B54704E256024E"

    @Test
    fun bep20CalldataMatchesAbiEncoding() {
        // The expected side is lowercased while the owner address is in mixed case, so this also
        // requires BscTxBuilder to emit lowercase hex.
        assertEquals(
            EvmBscCrypto.encodeErc20BalanceOfCall(owner).lowercase(),
            BscTxBuilder.balanceOfCalldata(BscTxBuilder.addressHexToBytes(owner))
        )
        assertEquals(
            EvmBscCrypto.encodeErc20AllowanceCall(owner, spender).lowercase(),
            BscTxBuilder.allowanceCalldata(BscTxBuilder.addressHexToBytes(owner), BscTxBuilder.addressHexToBytes(spender))
        )
        // decimals takes no arguments, so its calldata is only the fixed four-byte function
        // selector.
        assertEquals("0x313ce567", BscTxBuilder.decimalsCalldata())
    }

    @Test
    fun hexQuantitiesParse() {
        // An empty digit string after 0x parses to zero rather than failing. A left-padded 32-byte
        // word parses to its value, here 0x12, which is 18.
        assertEquals(BigInteger.ZERO, BscTxBuilder.fromHex("0x"))
        assertEquals(BigInteger.valueOf(18), BscTxBuilder.fromHex("0x0000000000000000000000000000000000000000000000000000000000000012"))
        assertEquals(BigInteger("1000000000000000000"), BscTxBuilder.fromHex("0xde0b6b3a7640000"))
    }

    @Test
    fun devWalletSignsALegacyMessageWithItsOwnKey() {
        val manager = SolanaDevWalletManager(RuntimeEnvironment.getApplication(), "chain_sign_test", "chain_sign_alias")
        val address = manager.generateAndPersistWallet().publicAddress
        val pub = manager.base58Decode(address)
        assertEquals(32, pub.size)
        // Header (1 signer, 0, 1 read-only), 2 keys [wallet, system program], blockhash, one instruction.
        val message = byteArrayOf(1, 0, 1, 2) + pub + ByteArray(32) + ByteArray(32) { 7 } + byteArrayOf(1, 1, 1, 0, 0)
        // After the blockhash, the message above ends with one instruction: program index 1, one
        // account at index 0 and zero data bytes.
        val signature = manager.signTransaction(message)
        assertNotNull(signature)
        assertEquals(64, signature!!.size)
        val verifier = Ed25519Signer()
        // Verifying with the key decoded from the persisted address shows that the manager signs
        // with the private key behind that address.
        verifier.init(false, Ed25519PublicKeyParameters(pub, 0))
        verifier.update(message, 0, message.size)
        assertTrue(verifier.verifySignature(signature))
    }

    @Test
    fun pumpPortalTransactionBytesAreChecked() {
        val repo = PumpPortalRepository()
        val signed = SolanaCrypto.buildSignedSolTransferBase64(
            privateSeed32 = ByteArray(32) { it.toByte() },
            toAddressBase58 = SolanaCrypto.encodeBase58(SolanaCrypto.derivePublicKey(ByteArray(32) { 9 })),
            lamports = 1_000L,
            recentBlockhashBase58 = SolanaCrypto.encodeBase58(ByteArray(32) { 3 }),
        )
        // android.util.Base64 works here because Robolectric supplies the Android classes. A
        // genuine signed transfer must pass the check without throwing.
        repo.ensureValidBinarySolanaTx(android.util.Base64.decode(signed, android.util.Base64.NO_WRAP))
        // An error body from the trade API is not a transaction.
        assertThrows(IllegalArgumentException::class.java) {
            repo.ensureValidBinarySolanaTx("{\"error\":\"Bad Request\"}".toByteArray())
        }
        assertThrows(IllegalArgumentException::class.java) { repo.ensureValidBinarySolanaTx(ByteArray(0)) }
    }
}
