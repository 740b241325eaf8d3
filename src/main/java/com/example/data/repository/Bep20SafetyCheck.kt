/*
 * Decides whether a token contract passes a set of checks. It starts three lookups at once: the
 * contract bytecode, GoPlus token info and a Honeypot.is simulation. The bytecode is awaited
 * first, so a contract with no code returns early before the other two results are read. Flags
 * from both services are combined with OR, and taxes with max. A priority chain then picks the
 * first failing reason, and a null reason marks the report safe.
 */
package com.example.data.repository

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import org.json.JSONObject

suspend fun CoroutineScope.checkBep20Safety(
    label: String,
    endpoints: List<String>,
    repository: BscRpcRepository,
    clean: String,
    numChainId: String
): Bep20SafetyReport {
    // All three requests start before any await, so the total wait is about the slowest one rather
    // than the sum. The two API lookups are each capped at 3500 ms by their helpers.
    val codeDef = async { repository.fetchContractCodeWithTimeout(endpoints, clean) }
    val goPlusDef = async { goPlusDefRequest(repository, numChainId, clean) }
    val honeypotDef = async { honeypotDefRequest(repository, clean, numChainId) }

    val bytecode = codeDef.await()
    // A null bytecode does not end the check; only "0x" or a string under 10 characters counts as
    // no deployed code.
    if (bytecode != null && (bytecode == "0x" || bytecode.length < 10)) {
        return Bep20SafetyReport(
            isSafe = false,
            isContractDeployed = false,
            unsafeReason = "Not a deployed $label token contract (0x bytecode empty)"
        )
    }

    val gp: JSONObject? = goPlusDef.await()
    val hp: JSONObject? = honeypotDef.await()

    // Parse GoPlus threat flags
    val gpHoneypot = gp?.optString("is_honeypot") == "1"
    val gpCannotSellAll = gp?.optString("cannot_sell_all") == "1"
    val gpCannotBuy = gp?.optString("cannot_buy") == "1"
    val gpPausable = gp?.optString("transfer_pausable") == "1"
    val gpBlacklist = gp?.optString("is_blacklisted") == "1"
    val gpMintable = gp?.optString("is_mintable") == "1"
    val gpOwnerChangeBalance = gp?.optString("owner_change_balance") == "1"
    val gpTradingCooldown = gp?.optString("trading_cooldown") == "1"
    val gpHiddenOwner = gp?.optString("hidden_owner") == "1"
    val gpSelfDestruct = gp?.optString("selfdestruct") == "1"
    // Unlike the other flags, a missing key defaults to open source: only an explicit "0" gives
    // false, and a null GoPlus result also gives false.
    val gpOpenSource = gp?.optString("is_open_source", "1") != "0"
    val gpInDex = gp?.optString("is_in_dex") == "1"
    // GoPlus reports taxes as fractions, scaled here to percent: "0.08" becomes 8.0, and a missing
    // or unparsable value becomes 0.
    val gpBuyTax = (gp?.optString("buy_tax")?.toDoubleOrNull() ?: 0.0) * 100.0
    val gpSellTax = (gp?.optString("sell_tax")?.toDoubleOrNull() ?: 0.0) * 100.0

    // Parse Honeypot.is directly
    val hpHoneypot = hp?.optJSONObject("honeypotResult")?.optBoolean("isHoneypot", false) == true
    val hpSimObj = hp?.optJSONObject("simulationResult")
    // Only an explicit simulationSuccess of false counts as a failure; an absent key does not.
    val hpExplicitFail = hp?.has("simulationSuccess") == true && hp.optBoolean("simulationSuccess", false) == false
    val hpSimSuccess = (hpSimObj != null) && !hpExplicitFail
    val hpBuyTax = hpSimObj?.optDouble("buyTax", 0.0) ?: 0.0
    val hpSellTax = hpSimObj?.optDouble("sellTax", 0.0) ?: 0.0

    // Cross-reference findings
    val isHoneypot = gpHoneypot || hpHoneypot || gpCannotSellAll || gpCannotBuy || hpExplicitFail
    // The larger value wins: GoPlus 3% and Honeypot.is 7% give 7%.
    val buyTax = maxOf(gpBuyTax, hpBuyTax)
    val sellTax = maxOf(gpSellTax, hpSellTax)
    // Sellability counts as verified only if Honeypot.is simulated successfully, or GoPlus lists a
    // DEX pair and no honeypot sign was raised. If both lookups time out, this is false and the
    // token is blocked.
    val positivelyVerifiedSellable = hpSimSuccess || (gpInDex && !isHoneypot)

    // Branches are tried top to bottom, so only the first match is reported: a pausable contract
    // with a 10% sell tax reports the pause.
    val reason = when {
        isHoneypot -> "$label Honeypot / cannot-sell trap detected (funds would be trapped)"
        gpPausable -> "Contract has transfer pause backdoor (can trap sells)"
        gpBlacklist -> "Contract has address blacklist backdoor (can freeze wallet)"
        gpOwnerChangeBalance -> "Owner can alter wallet balances (drain trap)"
        gpTradingCooldown -> "Contract enforces trading cooldown lock"
        gpSelfDestruct -> "Contract contains self-destruct backdoor"
        gpHiddenOwner -> "Contract has hidden owner privilege"
        // The limit is strict, so exactly 5.0% passes.
        sellTax > 5.0 -> "Excessive $label sell tax (${String.format(Locale.US, "%.1f", sellTax)}%)"
        buyTax > 5.0 -> "Excessive $label buy tax (${String.format(Locale.US, "%.1f", buyTax)}%)"
        !positivelyVerifiedSellable -> "Unable to positively verify $label sell simulation — blocked to avoid trapped funds"
        else -> null
    }

    return Bep20SafetyReport(
        isSafe = reason == null,
        isHoneypot = isHoneypot,
        isOpenSource = gpOpenSource,
        buyTaxPct = buyTax,
        sellTaxPct = sellTax,
        isMintable = gpMintable,
        hasBlacklist = gpBlacklist,
        isContractDeployed = true,
        unsafeReason = reason
    )
}
