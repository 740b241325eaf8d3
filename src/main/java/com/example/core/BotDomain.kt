/*
 * Lists the bots that have diagnostic channels; id and displayName head each report, and shortTag
 * closes it.
 */
package com.example.core

enum class BotDomain(val id: String, val displayName: String, val shortTag: String) {
    SOL_PERPS("sol_perps", "SOL Perps Bot", "PERPS"),
    PRO_DAY_TRADER("pro_day_trader", "Pro Day Trader", "DAY_TRADER"),
    DEV_DEPLOY("dev_deploy", "Dev Deploy Bot", "DEV_DEPLOY")
}
