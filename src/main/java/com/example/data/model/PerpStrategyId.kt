/*
 * Names a fixed set of perp strategies, each carrying a long label, a shorter tag and a one-line
 * description of its entry idea.
 */
package com.example.data.model

/**
 * Constants hold only text and no trading parameters, so figures in descriptions such as 1.4x ATR
 * are never read by this enum.
 */
enum class PerpStrategyId(val label: String, val shortTag: String, val description: String) {
    /**
     * Declaration order fixes each constant's ordinal and the order that entries or values()
     * return.
     */
    EMA_TREND_BREAKOUT(
        "EMA 9/21/50 + VWAP Trend Breakout",
        "EMA Trend",
        "Follows stacked EMA 9/21/50 alignment with VWAP confirmation and RSI momentum."
    ),
    VWAP_MEAN_REVERSION(
        "VWAP + RSI Extremes Reversion",
        "VWAP Reversion",
        "Fades overextended moves beyond 1.4x ATR from VWAP when RSI hits exhaustion."
    ),
    FUNDING_CONTRARIAN(
        "Funding Squeeze Contrarian",
        "Funding Squeeze",
        "Targets overcrowded perp positioning when extreme funding clashes with momentum shift."
    ),
    ATR_VOLATILITY_SQUEEZE(
        "ATR Breakout Expansion",
        "ATR Squeeze",
        "Catches directional breakouts out of tight volatility compression ranges."
    ),
    SMART_TRADER_COPY_FLOW(
        "Fomo & Phantom & Pump Whale Flow",
        "Smart Flow",
        "Mirrors profitable whale long/short positioning learned from Fomo, Phantom, Pump & Hyperliquid perps orderflow."
    ),
    LIQUIDITY_SWEEP_REVERSAL(
        "Liquidity Sweep & Orderblock Reversal",
        "Liq Sweep",
        "Captures stop-run sweeps of key swing highs/lows with instant orderblock absorption."
    ),
    /**
     * Last constant; the semicolon closes the entry list although no members follow it.
     */
    MICRO_SCALP_BREAKOUT(
        "Millisecond Micro Scalp Momentum",
        "Micro Scalp",
        "Fast sub-second impulse scalping targeting rapid momentum bursts with trailing stop locks."
    );
}
