/*
 * Writes the given dev profiles, banned address set and learning memory into the vault as JSON,
 * each encoded through DayTraderEngine and taken unchanged from the constructor.
 */
package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BlacklistedDevProfile
import com.example.data.security.SecurityVaultManager

internal class BlacklistTokenSaver(
    private val vault: SecurityVaultManager,
    private val updatedProfiles: List<BlacklistedDevProfile>,
    private val updatedBanned: Set<String>,
    private val updatedMemory: AdaptiveLearningMemory
) {
    fun execute() {
        // A throwing save is caught here, so later saves are skipped and execute returns without
        // error.
        runCatching {
            vault.saveBlacklistedDevProfilesJson(
                DayTraderEngine.encodeBlacklistedDevProfilesJson(updatedProfiles)
            )
            vault.saveBannedTwoLossAddressesJson(
                DayTraderEngine.encodeBannedAddressesJson(updatedBanned)
            )
            vault.saveAdaptiveLearningMemoryJson(
                DayTraderEngine.encodeLearningMemoryJson(updatedMemory)
            )
        }
    }
}
