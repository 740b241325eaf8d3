/*
 * Holds an immutable snapshot of vault lock, authentication, lockout and spending-limit settings,
 * with defaults for a fresh state, and derives an armed flag and remaining lockout seconds from
 * its fields.
 */
package com.example.data.security

data class SecurityVaultUiState(
    val ownerEmail: String = "Local Biometric & PIN Vault",
    val isPinConfigured: Boolean = false,
    val isSessionUnlocked: Boolean = false,
    val fullAppLockEnabled: Boolean = false,
    val biometricEnabled: Boolean = true,
    val requireOwnerGoogleSignIn: Boolean = false,
    val signedInEmail: String? = null,
    val isOwnerGoogleVerified: Boolean = false,
    val unauthorizedAccountWarning: String? = null,
    val hardwareBackingLabel: String = "Android Keystore AES-256-GCM",
    val flagSecureActive: Boolean = false,
    val backupDisabled: Boolean = true,
    val failedAttempts: Int = 0,
    val lockoutUntilMs: Long = 0L,
    val maxSingleTradeSol: Double = 500.0,
    val maxDailySolSpend: Double = Double.MAX_VALUE,
    val dailySpentSol: Double = 0.0,
    val whitelistOnlyTransfers: Boolean = false,
    val whitelistedAddresses: List<String> = emptyList(),
    val lastAuthTimestampMs: Long = 0L,
    val autoLockIdleSeconds: Int = 120
) {
    /**
     * True only when a PIN exists and full app lock is on; the biometric and Google sign-in flags
     * play no part.
     */
    val isExtremeOwnerShieldArmed: Boolean
        get() = isPinConfigured && fullAppLockEnabled

    /**
     * Returns 0 once lockoutUntilMs is at or before nowMs, including the default of 0.
     */
    fun remainingLockoutSeconds(nowMs: Long = System.currentTimeMillis()): Int {
        // Example: lockoutUntilMs 5000 and nowMs 3500 leave 1500 ms, which becomes 2 seconds.
        val remainingMs = lockoutUntilMs - nowMs
        // Round up to whole seconds so a partial second still counts as locked.
        return if (remainingMs > 0) ((remainingMs + 999) / 1000).toInt() else 0
    }
}
