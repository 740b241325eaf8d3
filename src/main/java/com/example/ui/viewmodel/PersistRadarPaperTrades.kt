package com.example.ui.viewmodel

import com.example.data.model.PaperTrade
import com.example.data.security.SecurityVaultManager

/** Persist radar paper trades to vault JSON (failures are non-fatal). */
internal fun persistRadarPaperTrades(
        security: SecurityVaultManager,
        model: MoonPulseViewModel,
        snapshot: List<PaperTrade>,
    ) {
    // Encoding and saving both run inside runCatching, so any failure is discarded silently.
    runCatching {
        security.saveRadarPaperTradesJson(model.encodeRadarPaperTradesJson(snapshot))
    }
}
