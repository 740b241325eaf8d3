/*
 * Enumerates a bot token's lifecycle phases, each with a display label, running from IDLE through
 * deployment, monitoring and profit-taking, and ending with STOPPED and FAILED.
 */
package com.example.data.model

/** High-level phases of a bot token's lifecycle. */
enum class BotLifecyclePhase(val label: String) {
    IDLE("Ready"),
    GENERATING_NARRATIVE("Crafting Uncreated Meta"),
    VERIFYING_UNCREATED("Scanning DEXs for Uniqueness"),
    GENERATING_LOGO("Synthesizing Coin Art"),
    DEPLOYING_TOKEN("Deploying Dev Position & Links"),
    ACTIVE_MONITORING("Auto-Trader Monitoring Curve"),
    TP_SCALING("Scaling Profit Targets"),
    MOONBAG_RIDING("Moonbag Locked & Riding"),
    STOPPED("Position Exited"),
    FAILED("Execution Error"),
}
