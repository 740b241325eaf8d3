/*
 * Writes the two-loss ban set and the blacklisted dev profiles, and optionally the learning
 * memory, to the vault as JSON, discarding any exception.
 */
package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BlacklistedDevProfile
import com.example.data.security.SecurityVaultManager

/** Persists bans + blacklist JSON only; failures are ignored. */
internal fun persistTwoLossBanState(
    vault: SecurityVaultManager,
    mergedProfiles: List<BlacklistedDevProfile>,
    nextBans: Set<String>,
) {
    // The saves run in order inside runCatching, so if the profiles save throws, the ban save is
    // skipped and the exception is dropped.
    vault.runCatching {
        saveBlacklistedDevProfilesJson(DayTraderEngine.encodeBlacklistedDevProfilesJson(mergedProfiles))
        saveBannedTwoLossAddressesJson(DayTraderEngine.encodeBannedAddressesJson(nextBans))
    }
}

/** Same as [persistTwoLossBanState] plus learning memory. */
internal fun persistTwoLossBanStateWithMemory(
    vault: SecurityVaultManager,
    updatedProfiles: List<BlacklistedDevProfile>,
    updatedBanSet: Set<String>,
    memAfterBan: AdaptiveLearningMemory,
) {
    // A throw at any step skips the saves after it, so the memory is written only if both earlier
    // saves succeed.
    vault.runCatching {
        saveBlacklistedDevProfilesJson(DayTraderEngine.encodeBlacklistedDevProfilesJson(updatedProfiles))
        saveBannedTwoLossAddressesJson(DayTraderEngine.encodeBannedAddressesJson(updatedBanSet))
        saveAdaptiveLearningMemoryJson(DayTraderEngine.encodeLearningMemoryJson(memAfterBan))
    }
}
