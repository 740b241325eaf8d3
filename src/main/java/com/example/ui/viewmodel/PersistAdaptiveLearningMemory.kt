package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.security.SecurityVaultManager

/** Persist learning memory to vault JSON (failures are non-fatal). */
internal fun persistAdaptiveLearningMemory(
        security: SecurityVaultManager,
        memory: AdaptiveLearningMemory,
    ) {
    // Encoding or vault errors are swallowed, so callers never see a failed save.
    runCatching {
        security.saveAdaptiveLearningMemoryJson(DayTraderEngine.encodeLearningMemoryJson(memory))
    }
}
