/*
 * Keeps the app's local security settings in private shared preferences. These are an owner PIN
 * stored as a salted PBKDF2 hash, failed-attempt lockout, spend caps with a per-UTC-day spent
 * total, a recipient whitelist, an API key and several JSON blobs. The PIN hash, whitelist and API
 * key are encrypted with AES-GCM under one Android Keystore key. getOrCreateKeystoreKey loads or
 * creates that key and caches it, and encryptString and decryptString fall back to plain Base64
 * with an empty IV when no key can be had. getSnapshotState gathers every setting into a
 * SecurityVaultUiState, checkOutgoingSolAllowed gates a transfer against that snapshot, and
 * recordOutgoingSolSpent adds to the day total afterwards. JSON blobs go to files under filesDir
 * behind a lock, with a preferences copy kept only while file writes fail.
 */
package com.example.data.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray

class SecurityVaultManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Only a capability check: StrongBox is requested on API 28 and above when the system reports
     * the feature, and key generation can still end up on the regular keystore.
     */
    private val hasStrongBoxFeature = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
    /**
     * Filled by the first successful load or generation, so later calls skip the Keystore
     * entirely.
     */
    @Volatile
    private var cachedKeystoreKey: SecretKey? = null
    /**
     * Set only when this instance has just generated a StrongBox key; a key loaded from the store
     * leaves it false, so the resolved label then reads as the TEE variant.
     */
    @Volatile
    private var isStrongBoxCreated: Boolean = false
    /**
     * Guessed from the feature flag alone and shown until warmUpVault swaps in the label derived
     * from the actual key.
     */
    @Volatile
    private var cachedHardwareLabel: String =
        if (hasStrongBoxFeature) {
            "Hardware StrongBox HSM + AES-256-GCM"
        } else "Android Keystore TEE + AES-256-GCM"
    /**
     * Null means not loaded yet; getSnapshotState shows an empty list in that case, while
     * loadWhitelist and checkOutgoingSolAllowed load it on demand.
     */
    @Volatile
    private var cachedWhitelist: List<String>? = null
    /**
     * Serialises the JSON file helpers so a temp-file write and rename cannot interleave with a
     * read of the same file.
     */
    private val fileIoLock = Any()

    /**
     * Trims the input and compares it case-insensitively with OWNER_EMAIL; null or blank input
     * gives false.
     */
    fun isAuthorizedOwnerEmail(email: String?): Boolean {
        return !email.isNullOrBlank() && email.trim().equals(OWNER_EMAIL, ignoreCase = true)
    }

    /**
     * Runs the Keystore and decryption work ahead of time so getSnapshotState can serve cached
     * values; any exception is swallowed, which leaves the earlier cached label and whitelist in
     * place.
     */
    fun warmUpVault() {
        runCatching {
            val resolved = resolveHardwareBackingLabelBlocking()
            cachedHardwareLabel = resolved
            cachedWhitelist = loadWhitelistBlocking()
        }
    }

    /**
     * Rebuilds state from preferences on every call, resetting the day counter first so
     * dailySpentSol reads 0 on a new UTC day. Doubles are stored as raw Long bits because
     * preferences have no double type. Caps are clamped on read, so the default daily cap of
     * 1,000,000 shows as 2000.0.
     */
    fun getSnapshotState(
        signedInEmail: String?,
        isSessionUnlocked: Boolean,
        lastAuthMs: Long
    ): SecurityVaultUiState {
        resetDailyCounterIfNewDay()
        // Screen protection defaults to on for real devices and off where isEmulatorEnvironment
        // matches; an explicitly stored value wins either way.
        val flagSecureDefault = !isEmulatorEnvironment()
        return SecurityVaultUiState(
            ownerEmail = OWNER_EMAIL,
            isPinConfigured = !prefs.getString(KEY_PIN_HASH, null).isNullOrBlank(),
            isSessionUnlocked = isSessionUnlocked,
            fullAppLockEnabled = prefs.getBoolean(KEY_FULL_APP_LOCK, false),
            biometricEnabled = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, true),
            requireOwnerGoogleSignIn = false,
            isOwnerGoogleVerified = !signedInEmail.isNullOrBlank(),
            signedInEmail = signedInEmail,
            hardwareBackingLabel = cachedHardwareLabel,
            flagSecureActive = if (prefs.contains(KEY_FLAG_SECURE)) {
                prefs.getBoolean(KEY_FLAG_SECURE, flagSecureDefault)
            } else flagSecureDefault,
            failedAttempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0),
            lockoutUntilMs = prefs.getLong(KEY_LOCKOUT_UNTIL_MS, 0L),
            maxSingleTradeSol = Double.fromBits(
                prefs.getLong(
                    KEY_MAX_SINGLE_SOL_BITS,
                    DEFAULT_MAX_SINGLE_SOL.toRawBits()
                )
            ).coerceIn(0.05, 500.0),
            maxDailySolSpend = Double.fromBits(
                prefs.getLong(
                    KEY_MAX_DAILY_SOL_BITS,
                    DEFAULT_MAX_DAILY_SOL.toRawBits()
                )
            ).coerceIn(0.1, 2000.0),
            dailySpentSol = Double.fromBits(
                prefs.getLong(
                    KEY_DAILY_SPENT_BITS,
                    0.0.toRawBits()
                )
            ).coerceAtLeast(0.0),
            whitelistOnlyTransfers = prefs.getBoolean(KEY_WHITELIST_ONLY, false),
            whitelistedAddresses = cachedWhitelist ?: emptyList(),
            lastAuthTimestampMs = lastAuthMs,
            autoLockIdleSeconds = prefs.getInt(KEY_IDLE_TIMEOUT_SEC, 120).coerceIn(30, 600),
        )
    }

    /**
     * Rejects PINs shorter than 6 characters after trimming. Otherwise it derives a PBKDF2 hash
     * with a fresh 16-byte salt and stores the salt in plain form next to the encrypted Base64
     * hash and its IV. Saving also turns on full-app lock and clears failed attempts and lockout,
     * replacing any earlier PIN.
     */
    fun configureOwnerPin(pin: String): Result<Unit> {
        val clean = pin.trim()
        if (clean.length < 6) {
            return Result.failure(IllegalArgumentException("Owner Vault PIN must be at least 6 digits or characters."))
        }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2Hash(clean.toCharArray(), salt)
        val hashB64 = Base64.encodeToString(hash, Base64.NO_WRAP)
        // The Base64 text of the hash is what gets encrypted, so verifyOwnerPin decrypts and then
        // Base64-decodes to get back the same 32 bytes.
        val (encHash, iv) = encryptString(hashB64)
        // Wipes the raw hash bytes once the encoded copy exists.
        java.util.Arrays.fill(hash, 0.toByte())
        prefs.edit()
            .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH, encHash)
            .putString(KEY_PIN_HASH_IV, iv)
            .putBoolean(KEY_FULL_APP_LOCK, true)
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCKOUT_UNTIL_MS, 0L)
            .apply()
        return Result.success(Unit)
    }

    /**
     * Returns failure for an active lockout, a PIN that was never configured, or a hash that
     * cannot be decrypted. A wrong PIN returns success(false) and advances the attempt counter. A
     * correct PIN returns success(true) and clears the counter.
     */
    fun verifyOwnerPin(pin: String, nowMs: Long = System.currentTimeMillis()): Result<Boolean> {
        val lockoutUntil = prefs.getLong(KEY_LOCKOUT_UNTIL_MS, 0L)
        if (nowMs < lockoutUntil) {
            // Rounds the remaining time up to whole seconds: 1001 ms left gives (1001+999)/1000 =
            // 2 s, and exactly 1000 ms gives 1 s.
            val remainSec = ((lockoutUntil - nowMs + 999L) / 1000L).toInt()
            return Result.failure(SecurityException("Vault locked due to failed attempts. Retry in ${remainSec}s."))
        }
        val saltB64 = prefs.getString(KEY_PIN_SALT, null)
        val encStoredHash = prefs.getString(KEY_PIN_HASH, null)
        // An empty IV makes decryptString treat the stored hash as plain Base64, matching what
        // encryptString writes when no key was available.
        val iv = prefs.getString(KEY_PIN_HASH_IV, "").orEmpty()
        if (saltB64.isNullOrBlank() || encStoredHash.isNullOrBlank()) {
            return Result.failure(IllegalStateException("Owner PIN not configured yet."))
        }

        // The return inside onFailure leaves verifyOwnerPin itself, because runCatching and
        // onFailure are inline, so attempt counters stay untouched when decryption fails.
        val decodedHashResult = runCatching {
            Base64.decode(decryptString(encStoredHash, iv), Base64.NO_WRAP)
        }.onFailure { error ->
            return Result.failure(
                SecurityException(
                    "Hardware Keystore key changed after reinstall (${error.javaClass.simpleName}). " +
                        "Reset PIN in Security Center."
                )
            )
        }
        val expectedHash = decodedHashResult.getOrThrow()
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        // Trimmed the same way as in configureOwnerPin, so leading or trailing spaces never change
        // the result.
        val candidateChars = pin.trim().toCharArray()
        val candidate = pbkdf2Hash(candidateChars, salt)
        // MessageDigest.isEqual compares every byte rather than stopping at the first difference.
        val isMatch = MessageDigest.isEqual(expectedHash, candidate)
        java.util.Arrays.fill(expectedHash, 0.toByte())
        java.util.Arrays.fill(candidate, 0.toByte())

        if (isMatch) {
            prefs.edit()
                .putInt(KEY_FAILED_ATTEMPTS, 0)
                .putLong(KEY_LOCKOUT_UNTIL_MS, 0L)
                .apply()
            return Result.success(true)
        }
        val nextAttempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        // Exponential backoff from 30s, doubling per extra failure, capped at 10 minutes.
        val nextLockoutMs = if (nextAttempts >= MAX_ATTEMPTS_BEFORE_LOCKOUT) {
            // Attempts 1 to 4 set no lockout. The 5th locks for 30 s, the 6th for 60 s, the 7th
            // for 120 s and the 8th for 240 s. From the 9th on the exponent stays at 4, giving 480
            // s, so the 600 s cap is never reached.
            val exponent = (nextAttempts - MAX_ATTEMPTS_BEFORE_LOCKOUT).coerceIn(0, 4)
            val backoff = 30_000L * (1L shl exponent)
            nowMs + backoff.coerceAtMost(10 * 60_000L)
        } else 0L
        prefs.edit()
            .putInt(KEY_FAILED_ATTEMPTS, nextAttempts)
            .putLong(KEY_LOCKOUT_UNTIL_MS, nextLockoutMs)
            .apply()
        return Result.success(false)
    }

    fun setFullAppLockEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FULL_APP_LOCK, enabled).apply()
    }

    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
    }

    /**
     * Stored only; getSnapshotState does not read this key and always reports
     * requireOwnerGoogleSignIn as false.
     */
    fun setRequireOwnerGoogleSignIn(required: Boolean) {
        prefs.edit().putBoolean(KEY_REQUIRE_OWNER_GOOGLE, required).apply()
    }

    /**
     * Once written, this overrides the emulator-based default in getSnapshotState.
     */
    fun setFlagSecureEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FLAG_SECURE, enabled).apply()
    }

    /**
     * Clamped to the same 30..600 range that getSnapshotState applies on read, e.g. 10 is stored
     * as 30.
     */
    fun setAutoLockIdleSeconds(seconds: Int) {
        prefs.edit().putInt(KEY_IDLE_TIMEOUT_SEC, seconds.coerceIn(30, 600)).apply()
    }

    /**
     * Uses the same clamps as getSnapshotState, so stored caps are already in range: 0.0 becomes
     * 0.05 per transaction, and 5000 becomes 2000 per day.
     */
    fun updateSpendLimits(maxSingleSol: Double, maxDailySol: Double, whitelistOnly: Boolean) {
        prefs.edit()
            .putLong(KEY_MAX_SINGLE_SOL_BITS, maxSingleSol.coerceIn(0.05, 500.0).toRawBits())
            .putLong(KEY_MAX_DAILY_SOL_BITS, maxDailySol.coerceIn(0.1, 2000.0).toRawBits())
            .putBoolean(KEY_WHITELIST_ONLY, whitelistOnly)
            .apply()
    }

    /**
     * Trims the address and ignores blanks and exact duplicates. New entries go first and only the
     * first 25 are kept, so a 26th address drops the oldest one at the end.
     */
    fun addWhitelistedAddress(address: String) {
        val clean = address.trim()
        if (clean.isBlank()) return
        val list = loadWhitelist().toMutableList()
        if (!list.contains(clean)) {
            list.add(0, clean)
            saveWhitelist(list.take(25))
        }
    }

    fun removeWhitelistedAddress(address: String) {
        // Matches the argument exactly without trimming; entries are stored trimmed. The list is
        // re-encrypted and saved even when nothing was removed.
        val list = loadWhitelist().filterNot { it == address }
        saveWhitelist(list)
    }

    /**
     * Checks run in order: the per-transaction cap, then the daily cap, then the whitelist, and
     * the first failure is returned as Blocked. Nothing is recorded here; recordOutgoingSolSpent
     * must be called after the transfer goes through.
     */
    fun checkOutgoingSolAllowed(amountSol: Double, destinationAddress: String? = null): TradeSpendCheckResult {
        resetDailyCounterIfNewDay()
        // The snapshot reads only the cached whitelist, so it is loaded first to avoid comparing
        // against an empty list.
        if (cachedWhitelist == null) {
            cachedWhitelist = loadWhitelistBlocking()
        }
        val snap = getSnapshotState(null, true, 0L)
        // The 1e-9 slack lets an amount that equals the cap up to float rounding pass: with a cap
        // of 2.0, an amount of 2.0000000001 is allowed.
        if (amountSol > snap.maxSingleTradeSol + 1e-9) {
            return TradeSpendCheckResult.Blocked(
                "Blocked by Anti-Drain Guard: ${"%.4f".format(Locale.US, amountSol)} SOL exceeds your ${"%.2f".format(Locale.US, snap.maxSingleTradeSol)} SOL per-tx cap."
            )
        }
        // With a 2000 daily cap and 1999.5 already spent, 0.6 gives 2000.1 and is blocked, while
        // 0.5 gives exactly 2000.0 and passes.
        if (snap.dailySpentSol + amountSol > snap.maxDailySolSpend + 1e-9) {
            return TradeSpendCheckResult.Blocked(
                "Blocked by Anti-Drain Guard: ${"%.4f".format(Locale.US, amountSol)} SOL would exceed your ${"%.2f".format(Locale.US, snap.maxDailySolSpend)} SOL daily cap."
            )
        }
        // A null destination skips the whitelist even in whitelist-only mode; the trimmed address
        // is compared because entries are stored trimmed.
        if (destinationAddress != null && snap.whitelistOnlyTransfers) {
            val trimmed = destinationAddress.trim()
            val inWhitelist = snap.whitelistedAddresses.contains(trimmed)
            if (!inWhitelist) {
                return TradeSpendCheckResult.Blocked(
                    "Blocked by Recipient Whitelist: Add ${destinationAddress.take(6)}...${destinationAddress.takeLast(6)} in Owner Security Settings before sending."
                )
            }
        }
        return TradeSpendCheckResult.Allowed
    }

    fun recordOutgoingSolSpent(amountSol: Double) {
        // Zero, negative and NaN amounts are ignored; the daily reset runs first so the first
        // spend of a new UTC day starts from 0.
        if (amountSol <= 0) return
        resetDailyCounterIfNewDay()
        val current = Double.fromBits(prefs.getLong(KEY_DAILY_SPENT_BITS, 0L)).coerceAtLeast(0.0)
        prefs.edit().putLong(KEY_DAILY_SPENT_BITS, (current + amountSol).toRawBits()).apply()
    }

    /**
     * A blank key removes both the ciphertext and the IV, after which loadEncryptedApiKey returns
     * an empty string.
     */
    fun saveEncryptedApiKey(apiKey: String) {
        val cleanApi = apiKey.trim()
        if (cleanApi.isEmpty()) {
            prefs.edit()
                .remove(KEY_ENC_API_KEY)
                .remove(KEY_ENC_API_KEY_IV)
                .apply()
            return
        }
        val (cipherText, iv) = encryptString(cleanApi)
        prefs.edit().putString(KEY_ENC_API_KEY, cipherText).putString(KEY_ENC_API_KEY_IV, iv).apply()
    }

    /**
     * Returns an empty string both when nothing is stored and when decryption fails, so callers
     * cannot tell the two apart.
     */
    fun loadEncryptedApiKey(): String {
        val encryptedApi = prefs.getString(KEY_ENC_API_KEY, null) ?: return ""
        val iv = prefs.getString(KEY_ENC_API_KEY_IV, "").orEmpty()
        return runCatching { decryptString(encryptedApi, iv) }.getOrDefault("")
    }

    /**
     * Any difference from the stored UTC date, including the clock moving backwards or the key
     * being missing on first run, writes today's date and zeroes the spent total.
     */
    private fun resetDailyCounterIfNewDay() {
        val dayNow = currentUtcDayString()
        val dayStored = prefs.getString(KEY_DAILY_DAY, null)
        if (dayStored != dayNow) {
            prefs.edit()
                .putString(KEY_DAILY_DAY, dayNow)
                .putLong(KEY_DAILY_SPENT_BITS, 0.0.toRawBits())
                .apply()
        }
    }

    private fun currentUtcDayString(): String {
        // A new formatter is built per call because SimpleDateFormat instances are not
        // thread-safe.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    /**
     * Returns the cached list when present, which is the same list saveWhitelist last stored, and
     * otherwise loads it and caches it.
     */
    private fun loadWhitelist(): List<String> {
        val cached = cachedWhitelist
        if (cached != null) return cached
        val loaded = loadWhitelistBlocking()
        cachedWhitelist = loaded
        return loaded
    }

    /**
     * A missing ciphertext, a decryption failure or malformed JSON each give an empty list, and
     * blank entries are dropped.
     */
    private fun loadWhitelistBlocking(): List<String> {
        val encrypted = prefs.getString(KEY_WHITELIST_CIPHER, null) ?: return emptyList()
        val iv = prefs.getString(KEY_WHITELIST_IV, "").orEmpty()
        val plain = runCatching { decryptString(encrypted, iv) }.getOrNull() ?: return emptyList()
        return runCatching {
            val arr = JSONArray(plain)
            (0 until arr.length()).map { idx -> arr.optString(idx) }
        }
            .getOrDefault(emptyList())
            .filter { it.isNotBlank() }
    }

    private fun saveWhitelist(list: List<String>) {
        // The cache is updated before encrypting, so readers see the new list as soon as this
        // method starts writing.
        cachedWhitelist = list
        val arr = JSONArray()
        list.forEach { arr.put(it) }
        val (cipher, iv) = encryptString(arr.toString())
        prefs.edit().putString(KEY_WHITELIST_CIPHER, cipher).putString(KEY_WHITELIST_IV, iv).apply()
    }

    /**
     * Runs 120,000 rounds of HMAC-SHA256 and returns 256 bits (32 bytes); clearPassword in finally
     * wipes the spec's internal copy of the PIN.
     */
    private fun pbkdf2Hash(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, PBKDF2_ITERATIONS, 256)
        return try {
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            factory.generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Returns the ciphertext and the IV, both Base64. Initialising without an IV lets the provider
     * pick a random one, read back through cipher.iv, and GCM appends a 16-byte tag to the
     * ciphertext.
     */
    private fun encryptString(plain: String): Pair<String, String> {
        val key = getOrCreateKeystoreKey()
        if (key == null) {
            // Without a keystore key the value is only Base64-encoded; an empty IV marks this format.
            val fallbackCipher = Base64.encodeToString(plain.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            return fallbackCipher to ""
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP) to
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
    }

    /**
     * Reverses encryptString: an empty IV means plain Base64, otherwise AES-GCM with a 128-bit
     * tag. It throws when the key is unavailable or the tag does not verify, and every caller
     * wraps it in runCatching.
     */
    private fun decryptString(cipherTextB64: String, ivB64: String): String {
        if (ivB64.isEmpty()) {
            val raw = Base64.decode(cipherTextB64, Base64.NO_WRAP)
            return String(raw, Charsets.UTF_8)
        }
        val key = getOrCreateKeystoreKey() ?: throw IllegalStateException("Keystore key unavailable.")
        val iv = Base64.decode(ivB64, Base64.NO_WRAP)
        val cipherText = Base64.decode(cipherTextB64, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        val plain = cipher.doFinal(cipherText)
        return String(plain, Charsets.UTF_8)
    }

    private fun resolveHardwareBackingLabelBlocking(): String {
        // This label is shown when no Keystore key could be loaded or created, i.e. when values
        // are stored in the Base64 fallback format.
        val key = getOrCreateKeystoreKey() ?: return "Encrypted Test Vault"
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isStrongBoxCreated) {
            "Hardware StrongBox HSM + AES-256-GCM"
        } else {
            "Android Keystore TEE + AES-256-GCM (${key.algorithm})"
        }
    }

    /**
     * Order: cached key, then the key already stored under KEYSTORE_ALIAS, then a new key
     * (StrongBox first, regular keystore second). Any exception yields null, which sends
     * encryptString to its Base64 fallback.
     */
    private fun getOrCreateKeystoreKey(): SecretKey? {
        cachedKeystoreKey?.let { return it }
        return runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            val existing = keyStore.getKey(KEYSTORE_ALIAS, null) as? SecretKey
            if (existing != null) {
                cachedKeystoreKey = existing
                // The inline runCatching makes this return leave getOrCreateKeystoreKey directly.
                return existing
            }
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE
            )
            // Each attempt gets a fresh builder, so the StrongBox flag set in the first attempt
            // never carries over to the fallback.
            fun specBuilder() = KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
            // Prefer a StrongBox-backed key, falling back to the regular keystore.
            val attempts = listOf(
                {
                    // Throwing here turns into null via runCatching, which moves
                    // firstNotNullOfOrNull on to the plain keystore attempt.
                    if (hasStrongBoxFeature && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val strongBoxSpec = specBuilder().setIsStrongBoxBacked(true).build()
                        val strongBoxKey = keyGenerator.apply { init(strongBoxSpec) }.generateKey()
                        // Set only after generateKey succeeds, so a failed StrongBox attempt
                        // leaves the label on TEE.
                        isStrongBoxCreated = true
                        strongBoxKey
                    } else throw IllegalStateException("StrongBox not supported")
                },
                {
                    keyGenerator.apply { init(specBuilder().build()) }.generateKey()
                }
            )
            // When both attempts fail, null is returned and nothing is cached, so the next call
            // tries again.
            val createdKey = attempts.firstNotNullOfOrNull { attempt -> runCatching { attempt() }.getOrNull() }
            createdKey?.also { cachedKeystoreKey = it }
        }.getOrNull()
    }

    private fun jsonStoreDir(): File {
        // The directory is created on first use and reused afterwards.
        val dir = File(appContext.filesDir, "moonpot_store")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Writes to a .tmp file and renames it over the target. If the rename fails, the target is
     * overwritten directly and the temp file is deleted. Any exception counts as a failed write.
     */
    private fun writeJsonFileAtomic(fileName: String, json: String, legacyPrefsKey: String) {
        synchronized(fileIoLock) {
            val ok = runCatching {
                val dir = jsonStoreDir()
                val temp = File(dir, "$fileName.tmp")
                val target = File(dir, fileName)
                temp.writeText(json, Charsets.UTF_8)
                if (!temp.renameTo(target)) {
                    target.writeText(json, Charsets.UTF_8)
                    temp.delete()
                }
                true
            }.getOrDefault(false)
            // Keep the legacy prefs copy only while the file write is failing.
            if (!ok) {
                // Readers check the file first, so this preferences copy is only reached while no
                // readable file exists.
                prefs.edit().putString(legacyPrefsKey, json).apply()
            } else if (prefs.contains(legacyPrefsKey)) {
                prefs.edit().remove(legacyPrefsKey).apply()
            }
        }
    }

    /**
     * Uses the file when it exists and can be read, otherwise the legacy preferences value,
     * otherwise an empty string.
     */
    private fun readJsonFileWithLegacyFallback(fileName: String, legacyPrefsKey: String): String {
        synchronized(fileIoLock) {
            val file = File(jsonStoreDir(), fileName)
            if (file.exists()) {
                runCatching { file.readText(Charsets.UTF_8) }.getOrNull()?.let { return it }
            }
            return prefs.getString(legacyPrefsKey, "").orEmpty()
        }
    }

    /**
     * Each save/load pair must use the same file name and legacy key, or loads will miss what
     * saves wrote.
     */
    fun saveDayTradePositionsJson(json: String) = writeJsonFileAtomic(
        fileName = "day_trade_positions.json",
        json = json,
        legacyPrefsKey = KEY_DAY_TRADE_POSITIONS_JSON,
    )

    fun loadDayTradePositionsJson(): String = readJsonFileWithLegacyFallback(
        fileName = "day_trade_positions.json",
        legacyPrefsKey = KEY_DAY_TRADE_POSITIONS_JSON,
    )

    fun saveBannedTwoLossAddressesJson(json: String) = writeJsonFileAtomic(
        fileName = "banned_two_loss.json",
        json = json,
        legacyPrefsKey = KEY_BANNED_TWO_LOSS_ADDRESSES_JSON,
    )

    fun loadBannedTwoLossAddressesJson(): String = readJsonFileWithLegacyFallback(
        fileName = "banned_two_loss.json",
        legacyPrefsKey = KEY_BANNED_TWO_LOSS_ADDRESSES_JSON,
    )

    fun saveAdaptiveLearningMemoryJson(json: String) = writeJsonFileAtomic(
        fileName = "adaptive_learning_memory.json",
        json = json,
        legacyPrefsKey = KEY_ADAPTIVE_LEARNING_MEMORY_JSON,
    )

    fun loadAdaptiveLearningMemoryJson(): String = readJsonFileWithLegacyFallback(
        fileName = "adaptive_learning_memory.json",
        legacyPrefsKey = KEY_ADAPTIVE_LEARNING_MEMORY_JSON,
    )

    fun saveBlacklistedDevProfilesJson(json: String) = writeJsonFileAtomic(
        fileName = "dev_blacklist_profiles.json",
        json = json,
        legacyPrefsKey = KEY_DEV_BLACKLIST_PROFILES_JSON,
    )

    fun loadBlacklistedDevProfilesJson(): String = readJsonFileWithLegacyFallback(
        fileName = "dev_blacklist_profiles.json",
        legacyPrefsKey = KEY_DEV_BLACKLIST_PROFILES_JSON,
    )

    fun saveRadarPaperTradesJson(json: String) = writeJsonFileAtomic(
        fileName = "radar_paper_trades.json",
        json = json,
        legacyPrefsKey = KEY_RADAR_PAPER_TRADES_JSON,
    )

    fun loadRadarPaperTradesJson(): String = readJsonFileWithLegacyFallback(
        fileName = "radar_paper_trades.json",
        legacyPrefsKey = KEY_RADAR_PAPER_TRADES_JSON,
    )

    fun saveSolPerpsStateJson(json: String) = writeJsonFileAtomic(
        fileName = "sol_perps_state.json",
        json = json,
        legacyPrefsKey = KEY_SOL_PERPS_STATE_JSON,
    )

    fun loadSolPerpsStateJson(): String = readJsonFileWithLegacyFallback(
        fileName = "sol_perps_state.json",
        legacyPrefsKey = KEY_SOL_PERPS_STATE_JSON,
    )

    /**
     * Stored trimmed; loadSolPerpsGatewayUrl returns an empty string when nothing was saved.
     */
    fun saveSolPerpsGatewayUrl(url: String) {
        prefs.edit().putString(KEY_SOL_PERPS_GATEWAY_URL, url.trim()).apply()
    }

    fun loadSolPerpsGatewayUrl(): String = prefs.getString(KEY_SOL_PERPS_GATEWAY_URL, "").orEmpty()

    companion object {
        const val OWNER_EMAIL = "Local Biometric & PIN Vault"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        // Renaming this alias creates a new key on next use. Existing ciphertext then fails to
        // decrypt: verifyOwnerPin reports the key as changed, the whitelist loads empty and the
        // API key loads as an empty string.
        private const val KEYSTORE_ALIAS = "moonpot_owner_security_aes_v1"
        private const val PREFS_NAME = "moonpot_owner_security_vault"
        // No iteration count is stored with the hash, so changing this makes every existing PIN
        // fail verification.
        private const val PBKDF2_ITERATIONS = 120_000

        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_PIN_HASH = "pin_hash_enc"
        private const val KEY_PIN_HASH_IV = "pin_hash_iv"
        private const val KEY_FULL_APP_LOCK = "full_app_lock"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_REQUIRE_OWNER_GOOGLE = "require_owner_google"
        private const val KEY_FLAG_SECURE = "flag_secure_enabled"
        private const val KEY_DAILY_DAY = "daily_utc_day"
        private const val KEY_DAILY_SPENT_BITS = "daily_spent_bits"
        private const val KEY_MAX_SINGLE_SOL_BITS = "max_single_sol_bits"
        private const val KEY_MAX_DAILY_SOL_BITS = "max_daily_sol_bits"
        private const val KEY_WHITELIST_ONLY = "whitelist_only"
        private const val KEY_WHITELIST_CIPHER = "whitelist_cipher"
        private const val KEY_WHITELIST_IV = "whitelist_iv"
        private const val KEY_ENC_API_KEY = "enc_pump_api_key"
        private const val KEY_ENC_API_KEY_IV = "enc_pump_api_iv"
        private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        private const val KEY_LOCKOUT_UNTIL_MS = "lockout_until_ms"
        private const val KEY_IDLE_TIMEOUT_SEC = "idle_timeout_sec"
        private const val KEY_DAY_TRADE_POSITIONS_JSON = "day_trade_positions_json"
        private const val KEY_BANNED_TWO_LOSS_ADDRESSES_JSON = "day_trade_banned_two_loss_json"
        private const val KEY_ADAPTIVE_LEARNING_MEMORY_JSON = "day_trade_adaptive_learning_memory_json"
        private const val KEY_DEV_BLACKLIST_PROFILES_JSON = "dev_blacklist_profiles_json"
        private const val KEY_RADAR_PAPER_TRADES_JSON = "radar_paper_trades_json"
        private const val KEY_SOL_PERPS_STATE_JSON = "sol_perps_bot_state_json"
        private const val KEY_SOL_PERPS_GATEWAY_URL = "sol_perps_gateway_url"

        // The 5th consecutive wrong PIN starts the first lockout.
        private const val MAX_ATTEMPTS_BEFORE_LOCKOUT = 5
        private const val DEFAULT_MAX_SINGLE_SOL = 500.0
        // Above the 2000 upper clamp, so the effective default daily cap is 2000.
        private const val DEFAULT_MAX_DAILY_SOL = 1_000_000.0

        // Lower-cases several Build fields and returns true on any single substring or prefix
        // match; getSnapshotState uses the result only to pick the screen-protection default.
        fun isEmulatorEnvironment(): Boolean {
            val fingerprint = Build.FINGERPRINT.lowercase()
            val model = Build.MODEL.lowercase()
            val hardware = Build.HARDWARE.lowercase()
            val product = Build.PRODUCT.lowercase()
            val brand = Build.BRAND.lowercase()
            val device = Build.DEVICE.lowercase()
            return fingerprint.startsWith("generic") ||
                fingerprint.startsWith("unknown") ||
                fingerprint.contains("emulator") ||
                model.contains("google_sdk") ||
                model.contains("emulator") ||
                model.contains("android sdk built for") ||
                hardware.contains("goldfish") ||
                hardware.contains("ranchu") ||
                hardware.contains("cutf") ||
                hardware.contains("vsoc") ||
                product.contains("sdk") ||
                product.contains("emulator") ||
                product.contains("cf_") ||
                (brand.startsWith("generic") && device.startsWith("generic"))
        }
    }
}
