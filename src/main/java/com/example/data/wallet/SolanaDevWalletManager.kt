/*
 * Keeps one main wallet, whose secret is either a BIP-39 phrase or a raw Ed25519 seed, plus a
 * keyring of per-ticker deployer wallets, all in one private SharedPreferences file. Every secret
 * goes through encryptString and decryptString, which use a lazily created Android Keystore
 * AES-GCM key and store a Base64 ciphertext next to its Base64 IV. An empty IV marks text that was
 * only Base64-encoded. The stored secret mode decides the path each reveal and signing method
 * takes. Mnemonic mode derives the Solana seed and the EVM key from the BIP-39 seed, while raw
 * mode uses the stored seed and a companion key derived from it. Keyring reads and writes are
 * serialized on keyringLock, but the main-wallet methods take no lock.
 */
package com.example.data.wallet

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import cash.z.ecc.android.bip39.Mnemonics
import cash.z.ecc.android.bip39.toSeed

import java.math.BigInteger
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONArray

/**
 * Solana Ed25519 dev wallet manager with a companion BSC key.
 * Secrets are stored in SharedPreferences, encrypted with an Android Keystore AES-GCM key when available.
 */
class SolanaDevWalletManager(
    context: Context,
    private val prefsName: String = PREFS_NAME,
    private val keystoreAlias: String = KEYSTORE_ALIAS,
) {
    /**
     * Holds the application context, so an Activity or Service passed in is not kept alive by this
     * object.
     */
    private val appContext = context.applicationContext
    /**
     * prefsName and keystoreAlias come from the constructor, so an instance built with the PERPS_
     * constants keeps its own store and its own AES key.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    @Volatile private var cachedKeystoreKey: SecretKey? = null
    /**
     * Guards each read-modify-write of the ticker keyring, so a generate and an update running at
     * the same time cannot drop each other's entries.
     */
    private val keyringLock = Any()

    /**
     * The StrongBox feature constant only exists from API 28. On older devices this is false, and
     * key creation goes straight to default Keystore backing.
     */
    private val hasStrongBoxFeature: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
    } else false

    /**
     * Returns the stored public info. When no usable wallet is stored, it creates and persists a
     * fresh 12-word wallet instead, so calling it can overwrite the store.
     */
    fun getOrCreateWalletInfo(): DevWalletPublicInfo {
        val pub = prefs.getString(KEY_PUBLIC_ADDRESS, null)
        val encMnemonic = prefs.getString(KEY_ENCRYPTED_MNEMONIC, null)
        val encRawSeed = prefs.getString(KEY_ENCRYPTED_RAW_SEED, null)

        // A missing address means nothing usable is stored, and a new mnemonic wallet replaces
        // whatever keys remain.
        if (pub.isNullOrBlank()) {
            return generateAndPersistWallet()
        }
        // An address with neither ciphertext behind it is not returned; it is regenerated.
        if (encMnemonic.isNullOrBlank() && encRawSeed.isNullOrBlank()) {
            return generateAndPersistWallet()
        }

        // A store with no mode key is read as mnemonic mode. The elvis only satisfies nullability,
        // because a non-null default is already given.
        val mode = prefs.getString(KEY_SECRET_MODE, "MNEMONIC") ?: "MNEMONIC"
        var bscAddr = prefs.getString(KEY_BSC_ADDRESS, null) ?: ""
        // The EVM address is filled in lazily. If decryption or derivation throws, the info
        // carries an empty address instead of failing. Nothing is cached in that case, so the next
        // call tries again.
        if (bscAddr.isBlank()) {
            bscAddr = runCatching {
                deriveAndCacheBscAddressInternal(mode == "RAW_SEED")
            }.getOrDefault("")
        }

        // Reports the backing label written at save time, not the current Keystore state.
        val backingLabel = prefs.getString(KEY_STORAGE_BACKING, "Android Keystore AES-256-GCM")
            ?: "Android Keystore AES-256-GCM"

        // Raw mode has no BIP-39 path, so fixed descriptive strings stand in for both paths.
        // createdAtMs falls back to the time of this call when the key is absent.
        return DevWalletPublicInfo(
            publicAddress = pub,
            evmAddress = bscAddr,
            derivationPath = if (mode == "RAW_SEED") "Direct Ed25519 Keypair" else SOLANA_DERIVATION_PATH,
            bscDerivationPath = if (mode == "RAW_SEED") "Companion secp256k1 Key" else "m/44'/60'/0'/0/0",
            keyStorageBacking = backingLabel,
            createdAtMs = prefs.getLong(KEY_CREATED_AT, System.currentTimeMillis()),
            importMethodLabel = if (mode == "RAW_SEED") "Imported Private Key" else "12/24-Word BIP-39 Seed",
        )
    }

    /**
     * Replaces the current main wallet, whether mnemonic or raw, with a new 12-word phrase. The
     * library gives the words as char arrays, which are joined with single spaces.
     */
    fun generateAndPersistWallet(): DevWalletPublicInfo {
        val mnemonic = Mnemonics.MnemonicCode(Mnemonics.WordCount.COUNT_12)
        val mnemonicPhrase = mnemonic.words.joinToString(" ") { String(it) }
        return saveMnemonicAndDerive(mnemonicPhrase)
    }

    /**
     * Creates a wallet that is independent of the main one and adds its phrase and 64-byte secret
     * to the encrypted keyring, newest first. The main wallet's prefs keys are left untouched.
     */
    fun generateAndSaveTickerWallet(ticker: String, tokenName: String): StoredDeployerWallet = synchronized(keyringLock) {
        val mnemonic = Mnemonics.MnemonicCode(Mnemonics.WordCount.COUNT_12)
        val phrase = mnemonic.words.joinToString(" ") { String(it) }

        // Builds the mnemonic again from the joined phrase to get the BIP-39 seed. Both Solana
        // values are then derived from the standard path.
        val seed = Mnemonics.MnemonicCode(phrase).toSeed()
        val edSeed32 = SolanaCrypto.deriveSolanaPath(seed)
        val pubKey32 = SolanaCrypto.derivePublicKey(edSeed32)
        val combined64 = SolanaCrypto.buildSolanaSecretKey64(edSeed32)
        val pubAddr = SolanaCrypto.encodeBase58(pubKey32)
        val privBase58 = SolanaCrypto.encodeBase58(combined64)

        // Wipes the byte arrays once their Base58 strings exist. The strings themselves cannot be
        // wiped.
        edSeed32.fill(0)
        combined64.fill(0)
        seed.fill(0)

        // Random placeholder mint address until the real mint is set via updateTickerWalletMint.
        val mintSeed32 = ByteArray(32)
        // The placeholder address is the public key of a random seed. That seed is zeroed and
        // never stored, so only the address remains.
        SecureRandom().nextBytes(mintSeed32)
        val mintPub32 = SolanaCrypto.derivePublicKey(mintSeed32)
        val placeholderMintAddress = SolanaCrypto.encodeBase58(mintPub32)
        mintSeed32.fill(0)

        // The label reflects whether a Keystore key is obtainable right now. encryptString in
        // persistKeyringInternal makes the same check again.
        val backing = if (getOrCreateKeystoreKey() != null) "Android Keystore AES-256-GCM" else "Device Encrypted Vault"

        val wallet = StoredDeployerWallet(
            id = UUID.randomUUID().toString(),
            ticker = ticker,
            tokenName = tokenName,
            publicAddress = pubAddr,
            mintAddress = placeholderMintAddress,
            mnemonicPhrase = phrase,
            privateKeyBase58 = privBase58,
            derivationPath = SOLANA_DERIVATION_PATH,
            keyStorageBacking = backing,
            createdAtMs = System.currentTimeMillis(),
        )

        // Inserting at index 0 and then taking 80 keeps the newest entries. For example, with 80
        // stored wallets the list grows to 81 and the oldest, last entry is dropped.
        val existing = listSavedTickerWalletsInternal().toMutableList()
        existing.add(0, wallet)
        persistKeyringInternal(existing.take(80))
        return@synchronized wallet
    }

    fun updateTickerWalletMint(walletId: String, realMintAddress: String) = synchronized(keyringLock) {
        // A blank mint is ignored without writing anything.
        if (realMintAddress.isBlank()) return@synchronized
        val current = listSavedTickerWalletsInternal()
        // An unknown id leaves every entry unchanged, but the keyring is still re-encrypted and
        // rewritten under a new IV.
        val updated = current.map { w ->
            if (w.id != walletId) w else w.copy(mintAddress = realMintAddress)
        }
        persistKeyringInternal(updated)
    }

    /**
     * Takes the lock so that a read does not interleave with a generate or update of the keyring.
     */
    fun listSavedTickerWallets(): List<StoredDeployerWallet> = synchronized(keyringLock) {
        listSavedTickerWalletsInternal()
    }

    /**
     * Normalizes the phrase before checking it. For example, "  Abandon   ABOUT ..." becomes
     * "abandon about ...". Only 12 or 24 words pass the count check. validate throws on unknown
     * words or a bad checksum, and runCatching turns that into a failure. On success the main
     * wallet is replaced in mnemonic mode.
     */
    fun importMnemonic(rawPhrase: String): Result<DevWalletPublicInfo> {
        val normalized = rawPhrase.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (normalized.size !in listOf(12, 24)) {
            return Result.failure(IllegalArgumentException("Enter a valid 12-word or 24-word BIP-39 recovery phrase."))
        }
        return runCatching {
            val phrase = normalized.joinToString(" ")
            val mnemonic = Mnemonics.MnemonicCode(phrase)
            mnemonic.validate()
            saveMnemonicAndDerive(phrase)
        }
    }

    /**
     * Chooses the parser by the shape of the input: 12 or 24 whitespace-separated tokens go to
     * importMnemonic, which lowercases them itself. Any other input is read as a bracketed byte
     * list or a Base58 key.
     */
    fun importPrivateKeyOrMnemonic(rawInput: String): Result<DevWalletPublicInfo> {
        val cleanInput = rawInput.trim()

        if (cleanInput.isBlank()) {
            return Result.failure(IllegalArgumentException("Paste a 12/24-word seed phrase or Solana Base58 private key."))
        }

        val words = cleanInput.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.size in listOf(12, 24)) {
            return importMnemonic(cleanInput)
        }

        return runCatching {
            // Reads a bracketed list of integers as bytes. Each value is masked to its low eight
            // bits, so 255 becomes byte -1 and 256 becomes 0.
            val rawBytes = if (cleanInput.startsWith("[") && cleanInput.endsWith("]")) {
                val arr = JSONArray(cleanInput)
                ByteArray(arr.length()) { i -> (arr.getInt(i) and 0xFF).toByte() }
            } else {
                SolanaCrypto.decodeBase58(cleanInput)
            }

            // Thirty-two bytes are taken as the Ed25519 seed. Sixty-four bytes are read as seed
            // followed by public key, and are accepted only if the second half equals the key
            // derived from the first half. Any other length throws and reports the size.
            val edSeed32 = when (rawBytes.size) {
                32 -> rawBytes.copyOf()
                64 -> {
                    val seed = rawBytes.copyOfRange(0, 32)
                    val pub = rawBytes.copyOfRange(32, 64)
                    val derivedPub = SolanaCrypto.derivePublicKey(seed)
                    if (!pub.contentEquals(derivedPub)) {
                        throw IllegalArgumentException("Invalid Solana keypair: public key bytes do not match Ed25519 seed.")
                    }
                    seed
                }
                else -> throw IllegalArgumentException("Invalid key length (${rawBytes.size} bytes). Provide a 12/24-word seed or 64/32-byte Solana Base58 key.")
            }

            // The finally wipes the seed copy even when saving throws.
            try {
                saveRawEdSeed(edSeed32)
            } finally {
                edSeed32.fill(0)
            }
        }
    }

    /**
     * Calls getOrCreateWalletInfo first, so on an empty store this creates a wallet and reveals
     * its new secrets. privateKeyUint8Array has the same bracketed form that
     * importPrivateKeyOrMnemonic accepts, so that value can be imported back.
     */
    fun revealSecuritySecrets(): Result<DevWalletSecuritySecrets> {
        return runCatching {
            val pubInfo = getOrCreateWalletInfo()
            val mode = prefs.getString(KEY_SECRET_MODE, "MNEMONIC") ?: "MNEMONIC"

            if (mode == "RAW_SEED") {
                val edSeed32 = decryptStoredRawSeed()
                // Uses the same companion derivation that saveRawEdSeed used for the stored BSC
                // address, so the revealed EVM key matches it.
                val evmPriv32 = EvmBscCrypto.deriveDeterministicCompanionKey(edSeed32)
                try {
                    val combined64 = SolanaCrypto.buildSolanaSecretKey64(edSeed32)
                    val base58 = SolanaCrypto.encodeBase58(combined64)
                    // Masks each signed byte to 0..255 before printing, so byte -1 is written as
                    // 255.
                    val jsonArr = combined64.joinToString(prefix = "[", postfix = "]", separator = ",") {
                        (it.toInt() and 0xFF).toString()
                    }
                    val evmAddr = EvmBscCrypto.deriveAddress(evmPriv32)
                    val evmKeyHex = "0x" + EvmBscCrypto.toHexNoPrefix(evmPriv32)

                    combined64.fill(0)
                    DevWalletSecuritySecrets(
                        publicAddress = pubInfo.publicAddress,
                        deployerEvmWallet = evmAddr,
                        mnemonicWords = emptyList(),
                        mnemonicPhrase = "",
                        privateKeyBase58 = base58,
                        privateKeyHex = evmKeyHex,
                        privateKeyUint8Array = jsonArr,
                        derivationPath = "Direct Ed25519 Keypair",
                        keyStorageBacking = pubInfo.keyStorageBacking,
                        isMnemonicType = false
                    )
                } finally {
                    edSeed32.fill(0)
                    evmPriv32.fill(0)
                }
            } else {
                // Splitting on single spaces matches how every stored phrase was built: generated
                // phrases and normalized imports are both joined with one space.
                val mnemonicPhrase = decryptStoredMnemonic()
                val seed = Mnemonics.MnemonicCode(mnemonicPhrase).toSeed()
                val edSeed32 = SolanaCrypto.deriveSolanaPath(seed)
                val evmPriv32 = EvmBscCrypto.deriveEthereumBscKey(seed)
                val combined64 = SolanaCrypto.buildSolanaSecretKey64(edSeed32)
                val privateKeyBase58 = SolanaCrypto.encodeBase58(combined64)
                val privateKeyUint8Array = combined64.joinToString(prefix = "[", postfix = "]", separator = ",") {
                    (it.toInt() and 0xFF).toString()
                }
                val evmAddrLocal = EvmBscCrypto.deriveAddress(evmPriv32)
                val evmKeyHexLocal = "0x" + EvmBscCrypto.toHexNoPrefix(evmPriv32)

                edSeed32.fill(0)
                evmPriv32.fill(0)
                combined64.fill(0)
                seed.fill(0)

                DevWalletSecuritySecrets(
                    publicAddress = pubInfo.publicAddress,
                    deployerEvmWallet = evmAddrLocal,
                    mnemonicWords = mnemonicPhrase.split(" "),
                    mnemonicPhrase = mnemonicPhrase,
                    privateKeyBase58 = privateKeyBase58,
                    privateKeyHex = evmKeyHexLocal,
                    privateKeyUint8Array = privateKeyUint8Array,
                    derivationPath = SOLANA_DERIVATION_PATH,
                    keyStorageBacking = pubInfo.keyStorageBacking,
                    isMnemonicType = true
                )
            }
        }
    }

    /**
     * Decrypts the secret on each call, derives the 32-byte Ed25519 seed for the current mode, and
     * passes it to the transfer builder. Any decryption, derivation or builder error comes back as
     * a failed Result.
     */
    fun signSolTransferTransaction(
        toAddressBase58: String,
        lamports: Long,
        recentBlockhashBase58: String,
    ): Result<String> = runCatching {
        // The same mode switch is repeated in each signing method below. In mnemonic mode, the
        // 64-byte BIP-39 seed is wiped as soon as the path is derived.
        val mode = prefs.getString(KEY_SECRET_MODE, "MNEMONIC") ?: "MNEMONIC"
        var edSeed: ByteArray? = null
        try {
            edSeed = if (mode == "RAW_SEED") {
                decryptStoredRawSeed()
            } else {
                val phrase = decryptStoredMnemonic()
                val seed = Mnemonics.MnemonicCode(phrase).toSeed()
                try {
                    SolanaCrypto.deriveSolanaPath(seed)
                } finally {
                    seed.fill(0)
                }
            }
            // Returning from inside the try still runs the finally, so the seed is zeroed before
            // the encoded transaction leaves.
            return@runCatching SolanaCrypto.buildSignedSolTransferBase64(
                privateSeed32 = edSeed,
                toAddressBase58 = toAddressBase58,
                lamports = lamports,
                recentBlockhashBase58 = recentBlockhashBase58,
            )
        } finally {
            edSeed?.fill(0)
        }
    }

    /**
     * Follows the same steps as the SOL transfer. Only the builder call and its arguments differ.
     */
    fun signSplCloseAccountTransaction(
        tokenAccountBase58: String,
        tokenProgramIdBase58: String,
        recentBlockhashBase58: String,
    ): Result<String> = runCatching {
        val mode = prefs.getString(KEY_SECRET_MODE, "MNEMONIC") ?: "MNEMONIC"
        var edSeed: ByteArray? = null
        try {
            edSeed = if (mode == "RAW_SEED") {
                decryptStoredRawSeed()
            } else {
                val phrase = decryptStoredMnemonic()
                val seed = Mnemonics.MnemonicCode(phrase).toSeed()
                try {
                    SolanaCrypto.deriveSolanaPath(seed)
                } finally {
                    seed.fill(0)
                }
            }

            return@runCatching SolanaCrypto.buildSignedSplCloseAccountBase64(
                privateSeed32 = edSeed,
                tokenAccountBase58 = tokenAccountBase58,
                tokenProgramIdBase58 = tokenProgramIdBase58,
                recentBlockhashBase58 = recentBlockhashBase58,
            )
        } finally {
            edSeed?.fill(0)
        }
    }

    /**
     * The wallet's own seed is placed first in the signer list, with any extra seeds after it.
     * Those extra arrays belong to the caller and are not wiped here. The signed bytes are
     * returned as single-line Base64.
     */
    fun signSerializedTransactionBytes(
        unsignedTxBytes: ByteArray,
        additionalSignerSeeds32: List<ByteArray> = emptyList(),
    ): Result<String> = runCatching {
        val mode = prefs.getString(KEY_SECRET_MODE, "MNEMONIC") ?: "MNEMONIC"
        var edSeed: ByteArray? = null
        try {
            edSeed = if (mode == "RAW_SEED") {
                decryptStoredRawSeed()
            } else {
                val phrase = decryptStoredMnemonic()
                val seed = Mnemonics.MnemonicCode(phrase).toSeed()
                try {
                    SolanaCrypto.deriveSolanaPath(seed)
                } finally {
                    seed.fill(0)
                }
            }

            // map creates a new list, but it holds the same array references; the seeds are not
            // copied.
            val otherSeeds = additionalSignerSeeds32.map { it }
            val signed = SolanaCrypto.signSerializedTransactionBytes(
                unsignedTxBytes = unsignedTxBytes,
                signerSeeds32 = listOf(edSeed) + otherSeeds,
            )
            return@runCatching Base64.encodeToString(signed, Base64.NO_WRAP)
        } finally {
            edSeed?.fill(0)
        }
    }

    /**
     * trim drops surrounding whitespace, and DEFAULT decoding accepts line breaks. getOrThrow
     * re-raises the inner failure, and the outer runCatching returns it again as a failure.
     */
    fun signSerializedTransactionBase64(
        unsignedTxBase64: String,
        additionalSignerSeeds32: List<ByteArray> = emptyList(),
    ): Result<String> = runCatching {
        val rawBytes = Base64.decode(unsignedTxBase64.trim(), Base64.DEFAULT)
        signSerializedTransactionBytes(rawBytes, additionalSignerSeeds32).getOrThrow()
    }

    /**
     * Signs a legacy, gas-price transaction. value defaults to zero and dataHex to "0x", which is
     * hex with no bytes. chainId defaults to 56 and is passed to the signer as given.
     */
    fun signBscTransactionHex(
        nonce: BigInteger,
        gasPriceWei: BigInteger,
        gasLimit: BigInteger,
        toAddressHex: String,
        valueWei: BigInteger = BigInteger.ZERO,
        dataHex: String = "0x",
        chainId: Long = 56L,
    ): Result<String> = runCatching {
        val mode = prefs.getString(KEY_SECRET_MODE, "MNEMONIC") ?: "MNEMONIC"
        var evmPrivKey: ByteArray? = null
        try {
            // The key source matches deriveAndCacheBscAddressInternal, so the signing key belongs
            // to the address the wallet reports.
            evmPrivKey = if (mode == "RAW_SEED") {
                val seed = decryptStoredRawSeed()
                try {
                    EvmBscCrypto.deriveDeterministicCompanionKey(seed)
                } finally {
                    seed.fill(0)
                }
            } else {
                val phrase = decryptStoredMnemonic()
                val seed = Mnemonics.MnemonicCode(phrase).toSeed()
                try {
                    EvmBscCrypto.deriveEthereumBscKey(seed)
                } finally {
                    seed.fill(0)
                }
            }

            return@runCatching EvmBscCrypto.signLegacyTransactionHex(
                privateKey32 = evmPrivKey,
                chainId = chainId,
                nonce = nonce,
                gasPriceWei = gasPriceWei,
                gasLimit = gasLimit,
                toAddressHex = toAddressHex,
                valueWei = valueWei,
                dataHex = dataHex,
            )
        } finally {
            evmPrivKey?.fill(0)
        }
    }

    /**
     * Throws when the ciphertext for the chosen mode is missing. getOrCreateWalletInfo catches
     * that. apply updates the in-memory prefs at once and writes to disk in the background.
     */
    private fun deriveAndCacheBscAddressInternal(isRawSeed: Boolean): String {
        var evmPriv: ByteArray? = null
        try {
            evmPriv = if (isRawSeed) {
                val rawSeed = decryptStoredRawSeed()
                try {
                    EvmBscCrypto.deriveDeterministicCompanionKey(rawSeed)
                } finally {
                    rawSeed.fill(0)
                }
            } else {
                val phrase = decryptStoredMnemonic()
                val seed = Mnemonics.MnemonicCode(phrase).toSeed()
                try {
                    EvmBscCrypto.deriveEthereumBscKey(seed)
                } finally {
                    seed.fill(0)
                }
            }
            val addr = EvmBscCrypto.deriveAddress(evmPriv)
            prefs.edit().putString(KEY_BSC_ADDRESS, addr).apply()
            return addr
        } finally {
            evmPriv?.fill(0)
        }
    }

    /**
     * One BIP-39 seed feeds both chains: the Solana path gives the Ed25519 key, and the EVM
     * derivation gives the BSC key.
     */
    private fun saveMnemonicAndDerive(phrase: String): DevWalletPublicInfo {
        val seed = Mnemonics.MnemonicCode(phrase).toSeed()
        val edSeed32 = SolanaCrypto.deriveSolanaPath(seed)
        val pubKey32 = SolanaCrypto.derivePublicKey(edSeed32)
        val pubAddr = SolanaCrypto.encodeBase58(pubKey32)

        val evmPriv = EvmBscCrypto.deriveEthereumBscKey(seed)
        val bscAddr = EvmBscCrypto.deriveAddress(evmPriv)

        edSeed32.fill(0)
        evmPriv.fill(0)
        seed.fill(0)

        // The Triple holds the ciphertext, the IV (empty in the Base64-only case) and the backing
        // label.
        val encryption = encryptString(phrase)
        val now = System.currentTimeMillis()

        // Removing the raw-seed keys in the same edit keeps the mode and the stored ciphertext
        // consistent. Each save also resets the creation time.
        prefs.edit()
            .putString(KEY_PUBLIC_ADDRESS, pubAddr)
            .putString(KEY_BSC_ADDRESS, bscAddr)
            .putString(KEY_ENCRYPTED_MNEMONIC, encryption.first)
            .putString(KEY_ENCRYPTION_IV, encryption.second)
            .putString(KEY_SECRET_MODE, "MNEMONIC")
            .remove(KEY_ENCRYPTED_RAW_SEED)
            .remove(KEY_ENCRYPTION_RAW_IV)
            .putString(KEY_STORAGE_BACKING, encryption.third)
            .putLong(KEY_CREATED_AT, now)
            .apply()

        return DevWalletPublicInfo(
            publicAddress = pubAddr,
            evmAddress = bscAddr,
            derivationPath = SOLANA_DERIVATION_PATH,
            bscDerivationPath = "m/44'/60'/0'/0/0",
            keyStorageBacking = encryption.third,
            createdAtMs = now,
            importMethodLabel = "12/24-Word BIP-39 Seed"
        )
    }

    /**
     * The caller owns edSeed32 and wipes it after this returns. The seed is stored as Base64 text
     * because encryptString takes a String.
     */
    private fun saveRawEdSeed(edSeed32: ByteArray): DevWalletPublicInfo {
        val pubKey32 = SolanaCrypto.derivePublicKey(edSeed32)
        val pubAddr = SolanaCrypto.encodeBase58(pubKey32)

        val evmPriv = EvmBscCrypto.deriveDeterministicCompanionKey(edSeed32)
        val bscAddr = EvmBscCrypto.deriveAddress(evmPriv)
        evmPriv.fill(0)

        // decryptStoredRawSeed undoes this step, decoding the decrypted text back into the 32 seed
        // bytes.
        val seedB64 = Base64.encodeToString(edSeed32, Base64.NO_WRAP)
        val encryption = encryptString(seedB64)
        val now = System.currentTimeMillis()

        prefs.edit()
            .putString(KEY_PUBLIC_ADDRESS, pubAddr)
            .putString(KEY_BSC_ADDRESS, bscAddr)
            .putString(KEY_ENCRYPTED_RAW_SEED, encryption.first)
            .putString(KEY_ENCRYPTION_RAW_IV, encryption.second)
            .putString(KEY_SECRET_MODE, "RAW_SEED")
            .remove(KEY_ENCRYPTED_MNEMONIC)
            .remove(KEY_ENCRYPTION_IV)
            .putString(KEY_STORAGE_BACKING, encryption.third)
            .putLong(KEY_CREATED_AT, now)
            .apply()

        return DevWalletPublicInfo(
            publicAddress = pubAddr,
            evmAddress = bscAddr,
            derivationPath = "Direct Ed25519 Keypair",
            bscDerivationPath = "Companion secp256k1 Key",
            keyStorageBacking = encryption.third,
            createdAtMs = now,
            importMethodLabel = "Imported Private Key"
        )
    }

    /**
     * Returns an empty list when nothing is stored, when decryption fails, or when the JSON does
     * not parse. A missing IV is read as "", which selects the Base64-only branch of
     * decryptString.
     */
    private fun listSavedTickerWalletsInternal(): List<StoredDeployerWallet> {
        val encryptedPayload = prefs.getString(KEY_TICKER_KEYRING_CIPHER, null) ?: return emptyList()
        val iv = prefs.getString(KEY_TICKER_KEYRING_IV, "") ?: ""
        val json = runCatching { decryptString(encryptedPayload, iv) }.getOrNull() ?: return emptyList()

        return runCatching {
            val arr = org.json.JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped. Missing string fields come
                    // back from optString as "".
                    val o = arr.optJSONObject(i) ?: continue
                    add(
                        StoredDeployerWallet(
                            id = o.optString("id"),
                            ticker = o.optString("ticker"),
                            tokenName = o.optString("tokenName"),
                            publicAddress = o.optString("publicAddress"),
                            mintAddress = o.optString("mintAddress"),
                            mnemonicPhrase = o.optString("mnemonicPhrase"),
                            privateKeyBase58 = o.optString("privateKeyBase58"),
                            derivationPath = o.optString("derivationPath", "m/44'/501'/0'/0'"),
                            keyStorageBacking = o.optString("keyStorageBacking", "Android Keystore AES-256-GCM"),
                            createdAtMs = o.optLong("createdAtMs", 0L),
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Rewrites the whole keyring as one JSON array and encrypts it again, with a new IV, on every
     * call. Both callers hold keyringLock while calling it.
     */
    private fun persistKeyringInternal(wallets: List<StoredDeployerWallet>) {
        val arr = org.json.JSONArray()
        wallets.forEach { w ->
            arr.put(
                org.json.JSONObject().apply {
                    put("id", w.id)
                    put("ticker", w.ticker)
                    put("tokenName", w.tokenName)
                    put("publicAddress", w.publicAddress)
                    put("mintAddress", w.mintAddress)
                    put("mnemonicPhrase", w.mnemonicPhrase)
                    put("privateKeyBase58", w.privateKeyBase58)
                    put("derivationPath", w.derivationPath)
                    put("keyStorageBacking", w.keyStorageBacking)
                    put("createdAtMs", w.createdAtMs)
                }
            )
        }
        val json = arr.toString()
        val enc = encryptString(json)
        prefs.edit()
            .putString(KEY_TICKER_KEYRING_CIPHER, enc.first)
            .putString(KEY_TICKER_KEYRING_IV, enc.second)
            .apply()
    }

    /**
     * Encrypt a plaintext string using AndroidKeystore AES-GCM, or fall back to plain Base64 with an empty IV.
     * Returns Triple(Base64Ciphertext, Base64IV, BackingLabel)
     */
    private fun encryptString(plain: String): Triple<String, String, String> {
        // When no Keystore key can be obtained, the method falls through to the plain Base64
        // branch below.
        val aesKey = getOrCreateKeystoreKey()
        if (aesKey != null) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is given to init, so the Keystore provider chooses a random one. It is read
            // back from cipher.iv and must be stored with the ciphertext. The GCM tag is appended
            // to the ciphertext by doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, aesKey)
            val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            val ctBase64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
            val ivBase64 = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            return Triple(ctBase64, ivBase64, "Android Keystore AES-256-GCM")
        }

        val ctBase64 = Base64.encodeToString(plain.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // The empty IV is the marker that decryptString checks to skip decryption.
        return Triple(ctBase64, "", "Device Encrypted Vault")
    }

    /**
     * Throws when no mnemonic ciphertext is stored. A missing IV becomes "", which routes to the
     * Base64-only branch.
     */
    private fun decryptStoredMnemonic(): String {
        val ciphertextBase64 = prefs.getString(KEY_ENCRYPTED_MNEMONIC, null)
            ?: throw IllegalStateException("Wallet vault not initialized with a seed phrase.")
        val ivBase64 = prefs.getString(KEY_ENCRYPTION_IV, "") ?: ""
        return decryptString(ciphertextBase64, ivBase64)
    }

    /**
     * Throws when no raw-seed ciphertext is stored. The decrypted text is the Base64 form written
     * by saveRawEdSeed.
     */
    private fun decryptStoredRawSeed(): ByteArray {
        val encryptedBase64 = prefs.getString(KEY_ENCRYPTED_RAW_SEED, null)
            ?: throw IllegalStateException("Wallet private key vault not initialized.")
        val ivBase64 = prefs.getString(KEY_ENCRYPTION_RAW_IV, "") ?: ""
        val b64Str = decryptString(encryptedBase64, ivBase64)
        return Base64.decode(b64Str, Base64.NO_WRAP)
    }

    private fun decryptString(ciphertextBase64: String, ivBase64: String): String {
        // An empty IV means the payload was only Base64-encoded by encryptString's fallback
        // branch.
        if (ivBase64.isEmpty()) {
            return String(Base64.decode(ciphertextBase64, Base64.NO_WRAP), Charsets.UTF_8)
        }

        // Here an IV exists, so the Keystore key is required. If the key under this alias was
        // replaced since encryption, doFinal fails its tag check and throws.
        val aesKey = getOrCreateKeystoreKey() ?: throw IllegalStateException("Android Keystore key unavailable.")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val ivBytes = Base64.decode(ivBase64, Base64.NO_WRAP)
        // A tag length of 128 bits matches the default used when encrypting. doFinal verifies the
        // tag before returning any plaintext.
        val spec = GCMParameterSpec(128, ivBytes)
        cipher.init(Cipher.DECRYPT_MODE, aesKey, spec)
        val plainBytes = cipher.doFinal(Base64.decode(ciphertextBase64, Base64.NO_WRAP))
        return String(plainBytes, Charsets.UTF_8)
    }

    /**
     * Returns the cached key, then an existing key under keystoreAlias, then a newly generated
     * one. Any exception makes it return null. On null, encryptString falls back to Base64 and
     * decryptString throws.
     */
    private fun getOrCreateKeystoreKey(): SecretKey? {
        cachedKeystoreKey?.let { return it }
        return runCatching {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
            // An AndroidKeyStore instance must be loaded before use, and it takes no input stream.
            ks.load(null)
            val existing = ks.getKey(keystoreAlias, null) as? SecretKey
            if (existing != null) {
                cachedKeystoreKey = existing
                return existing
            }

            // Try StrongBox first
            val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            var strongboxKey: SecretKey? = null
            if (hasStrongBoxFeature && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // StrongBox generation can throw even when the device reports the feature. The
                // inner runCatching then leaves strongboxKey null, and keyGen is initialized again
                // with the default spec.
                runCatching {
                    val specSb = KeyGenParameterSpec.Builder(
                        keystoreAlias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setIsStrongBoxBacked(true)
                        .build()
                    keyGen.init(specSb)
                    strongboxKey = keyGen.generateKey()
                }
            }
            if (strongboxKey != null) {
                cachedKeystoreKey = strongboxKey
                return strongboxKey
            }

            // Fall back to default Keystore backing
            val spec = KeyGenParameterSpec.Builder(
                keystoreAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()

            keyGen.init(spec)
            keyGen.generateKey().also {
                cachedKeystoreKey = it
            }
        }.getOrNull()
    }

    /**
     * The PERPS_ names are public so that a second instance can be built with its own prefs file
     * and key alias. The KEY_ constants are the preference key names read and written above.
     */
    companion object {
        private const val PREFS_NAME = "moonpot_dev_wallet_secure"
        private const val KEYSTORE_ALIAS = "moonpot_dev_wallet_aes_v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"

        const val PERPS_PREFS_NAME = "moonpot_sol_perps_wallet_secure"
        const val PERPS_KEYSTORE_ALIAS = "moonpot_sol_perps_wallet_aes_v1"

        private const val KEY_PUBLIC_ADDRESS = "pub_addr"
        private const val KEY_BSC_ADDRESS = "bsc_addr"
        private const val KEY_ENCRYPTED_MNEMONIC = "enc_mnemonic"
        private const val KEY_ENCRYPTED_RAW_SEED = "enc_raw_seed"
        private const val KEY_ENCRYPTION_IV = "enc_iv"
        private const val KEY_ENCRYPTION_RAW_IV = "enc_raw_iv"
        private const val KEY_SECRET_MODE = "secret_mode"
        private const val KEY_STORAGE_BACKING = "backing_label"
        private const val KEY_CREATED_AT = "created_at"
        private const val KEY_TICKER_KEYRING_CIPHER = "ticker_keyring_cipher"
        private const val KEY_TICKER_KEYRING_IV = "ticker_keyring_iv"

        private const val DEFAULT_BACKING = "Android Keystore AES-256-GCM"
        const val SOLANA_DERIVATION_PATH = "m/44'/501'/0'/0'"

        private const val MODE_MNEMONIC = "MNEMONIC"
        private const val MODE_RAW_SEED = "RAW_SEED"
    }
}
