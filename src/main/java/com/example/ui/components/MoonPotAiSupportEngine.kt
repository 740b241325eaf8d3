/*
 * Picks a canned support reply by keyword matching on the asker's question. answer trims and
 * lowercases the text, tests keyword groups in a fixed order and returns the reply of the first
 * group that matches, or a general help reply if none do. QUICK_QUESTIONS holds sample prompts
 * that can be passed straight into answer.
 */
package com.example.ui.components

import java.util.Locale

object MoonPotAiSupportEngine {
    /**
     * Each prompt lands in a different branch of answer; for example, "Why did a token get
     * blocked?" matches "block" and none of the earlier groups.
     */
    val QUICK_QUESTIONS = listOf(
        "How do I fund my SOL wallet?",
        "How do I buy & sell memecoins?",
        "How do I withdraw SOL?",
        "What are the swap fees?",
        "Why did a token get blocked?"
    )

    fun answer(question: String, walletShort: String): String {
        // Locale.US keeps the lowercasing the same whatever the device locale is.
        val q = question.trim().lowercase(Locale.US)
        // Matching is by substring and the first true branch wins, so "send my seed phrase" gets
        // the security reply rather than the withdraw one.
        return when {
            q.contains("seed") || q.contains("mnemonic") || q.contains("private key") || q.contains("phrase") ->
                "Security Guard: CapitalMoon is 100% non-custodial. Your keys are encrypted inside Android Keystore on your phone only. NEVER share your seed phrase or private key with anyone — not even support."
            // walletShort is inserted into this reply only.
            q.contains("fund") || q.contains("deposit") || q.contains("receive") ->
                "Open Trade Bot -> Wallet card -> tap Receive SOL QR to copy your Solana address ($walletShort). Send SOL via the Solana network from Phantom, Bybit, OKX, or Binance — balance refreshes in seconds."
            q.contains("withdraw") || q.contains("cash out") || q.contains("send") || q.contains("bank") ->
                "Close any open positions back into SOL first, then open your Wallet card -> tap Send / Withdraw SOL -> paste your Phantom or exchange Solana deposit address to cash out anytime."
            q.contains("fee") || q.contains("cost") || q.contains("charge") ->
                "MoonPot charges zero hidden fees: you only pay standard Solana network gas plus a transparent 0.75% public routing fee on live buys (lower than Phantom 0.85% / Trojan 1.0%; 0% on personal owner builds). Empty token accounts automatically reclaim ~0.002 SOL rent on full sells."
            // Substring checks also catch forms such as "blocked" or "failed".
            q.contains("block") || q.contains("rug") || q.contains("fail") || q.contains("blacklist") ->
                "MoonPot's Rug & Honeypot Shield automatically blocks tokens with active freeze authority, unsellable transfer hooks, extreme round-trip spread, or thin liquidity to protect your SOL. Keep >=0.005 SOL extra for network rent."
            q.contains("buy") || q.contains("sell") || q.contains("trade") || q.contains("radar") ->
                "Tap any coin on the Radar tab (or search any Solana contract address in the Omni-Search bar) to view live chart, AI sentiment & 1-tap Buy/Sell in Paper mode or Live SOL mode. Join live 24/7 alerts at alerts.example/channel!"
            else ->
                "MoonPot 24/7 AI Support ready! Ask about funding SOL, Radar memecoin trading, withdrawing funds, 0.75% public routing fees, or Rug Shield safety. Live 24/7 Solana breakout alerts: alerts.example/channel (DYOR — not financial advice)."
        }
    }
}
