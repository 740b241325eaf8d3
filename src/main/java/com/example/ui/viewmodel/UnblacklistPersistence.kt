package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BlacklistedDevProfile
import com.example.data.security.SecurityVaultManager

/**
 * Writes the updated dev blacklist, banned addresses and learning memory to the vault. The three
 * writes run in one [runCatching]: a failure skips the remaining writes and is swallowed.
 */
internal fun persistUnblacklist(
    securityVaultManager: SecurityVaultManager,
    currentList: List<BlacklistedDevProfile>,
    currentBans: Set<String>,
    currentMemory: AdaptiveLearningMemory,
) {
    runCatching {
        // Encoding also runs inside the block, so an encoding failure skips its write and all
        // later ones, leaving earlier writes saved.
        securityVaultManager.saveBlacklistedDevProfilesJson(DayTraderEngine.encodeBlacklistedDevProfilesJson(currentList))
        securityVaultManager.saveBannedTwoLossAddressesJson(DayTraderEngine.encodeBannedAddressesJson(currentBans))
        securityVaultManager.saveAdaptiveLearningMemoryJson(DayTraderEngine.encodeLearningMemoryJson(currentMemory))
    }
}
