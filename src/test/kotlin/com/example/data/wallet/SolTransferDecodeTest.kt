/*
 * Builds signed SOL transfers with SolanaCrypto and checks them byte by byte. The first test
 * parses the wire format by hand to find the program, recipient, lamports and signer, then
 * verifies the signature with BouncyCastle. The second test blanks the signature and requires
 * signSerializedTransactionBytes to restore identical bytes.
 */
package com.example.data.wallet

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SolTransferDecodeTest {
    @Test
    fun signedTransferDecodesToRecipientAndLamportsAndVerifies() {
        val seed = ByteArray(32) { (it * 7 + 1).toByte() }
        val recipient = SolanaCrypto.encodeBase58(SolanaCrypto.derivePublicKey(ByteArray(32) { 9 }))
        val blockhash = SolanaCrypto.encodeBase58(ByteArray(32) { (255 - it).toByte() })

        val tx = Base64.getDecoder().decode(
            SolanaCrypto.buildSignedSolTransferBase64(seed, recipient, 123_456_789L, blockhash)
        )

        // Wire format: one signature, then the legacy message.
        assertEquals(1, tx[0].toInt())
        // The signature occupies bytes 1 to 64; copyOfRange's end index is exclusive, so the
        // message starts at 65.
        val signature = tx.copyOfRange(1, 65)
        val message = tx.copyOfRange(65, tx.size)
        // Starting at 3 skips the three header bytes. The key count is read as a single byte,
        // which works while there are fewer than 128 keys.
        var pos = 3
        val keyCount = message[pos++].toInt()
        val keys = (0 until keyCount).map { message.copyOfRange(pos + it * 32, pos + (it + 1) * 32) }
        pos += keyCount * 32
        assertEquals(blockhash, SolanaCrypto.encodeBase58(message.copyOfRange(pos, pos + 32)))
        pos += 32
        assertEquals(1, message[pos++].toInt())
        val program = keys[message[pos++].toInt()]
        val accountCount = message[pos++].toInt()
        val accounts = (0 until accountCount).map { message[pos + it].toInt() }
        pos += accountCount
        val dataLen = message[pos++].toInt()
        // The instruction data is little-endian: a 4-byte instruction index followed by the 8-byte
        // lamport amount.
        val data = ByteBuffer.wrap(message, pos, dataLen).order(ByteOrder.LITTLE_ENDIAN)

        assertEquals("11111111111111111111111111111111", SolanaCrypto.encodeBase58(program))
        // Index 2 is the System Program's transfer instruction.
        assertEquals(2, data.int)
        assertEquals(123_456_789L, data.long)
        assertEquals(recipient, SolanaCrypto.encodeBase58(keys[accounts[1]]))
        val sender = keys[accounts[0]]
        assertTrue(sender.contentEquals(SolanaCrypto.derivePublicKey(seed)))

        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(sender, 0))
        verifier.update(message, 0, message.size)
        assertTrue(verifier.verifySignature(signature))
    }

    @Test
    fun serializedTransactionSignsIntoItsSignerSlot() {
        val seed = ByteArray(32) { (it * 3 + 5).toByte() }
        val signed = Base64.getDecoder().decode(
            SolanaCrypto.buildSignedSolTransferBase64(
                seed,
                SolanaCrypto.encodeBase58(ByteArray(32) { 4 }),
                1_000L,
                SolanaCrypto.encodeBase58(ByteArray(32) { 8 }),
            )
        )
        // fill's end index is exclusive, so only bytes 1 to 64, the signature slot, are zeroed.
        // Ed25519 signing is deterministic, so signing again must reproduce the original bytes
        // exactly.
        val unsigned = signed.copyOf().also { it.fill(0, 1, 65) }
        assertTrue(signed.contentEquals(SolanaCrypto.signSerializedTransactionBytes(unsigned, listOf(seed))))
    }
}
