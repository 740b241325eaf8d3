package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import com.example.ui.theme.CrimsonCoral
import com.example.ui.theme.NeonMint
import com.example.ui.theme.ObsidianBg
import com.example.ui.theme.SlateBorder
import com.example.ui.theme.monoFontFamily
import java.util.Locale

/*
 * Part of the TokenDetailBottomSheet file: the body of the quick-trade card's
 * column content, which shows the buy and sell controls for the day trader's
 * SOL account and the list of open positions.
 *
 * Members used here but declared elsewhere in the class:
 *   fun selectedUsdValue(selectedUsd: MutableDoubleState): Double
 *   fun selectPresetUsd(value: Double, selectedUsd: MutableDoubleState)
 *   fun presetChipContent(value: Double, selected: Boolean, accent: Color)
 *   fun buyClick(onBuy: (Double) -> Unit, selectedUsd: MutableDoubleState)
 *   fun buyButtonContent(solApprox: Double, token: MemecoinMarketItem, selectedUsd: MutableDoubleState)
 *   fun sellAllClick(onSellAll: (DayTradePosition) -> Unit, position: DayTradePosition)
 *   fun sellAllButtonLabel()
 *   fun positionRowContent(position: DayTradePosition, color: Color, percent: Double)
 */
@Composable
private fun ColumnScope.DayTraderSolAccountQuickTradeCardContent(openPositions: List<DayTradePosition>, accent: Color, walletShort: String, isLive: Boolean, solBalance: Double?, selectedUsd: MutableDoubleState, onBuy: (Double) -> Unit, onSellAll: (DayTradePosition) -> Unit, solApprox: Double, token: MemecoinMarketItem) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the title column take the space left after the badge is measured, so
            // the badge keeps its full width.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "BUY / SELL • DAY TRADER SOL ACCOUNT",
                    color = accent,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold)
                )
                // The balance suffix is left out when solBalance is null. Locale.US keeps a dot as
                // the decimal separator on every device, so 1.23456 shows as "1.2346 SOL". One
                // line with an ellipsis keeps a long wallet label from pushing the badge.
                Text(
                    "$walletShort • ${if (isLive) "LIVE SOL" else "PAPER SIM"}${solBalance?.let { " • %.4f SOL".format(Locale.US, it) } ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFontFamily)
                )
            }
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = accent.copy(alpha = 0.18f),
                border = BorderStroke(1.dp, accent)
            ) {
                Text(
                    if (isLive) "LIVE" else "SIM",
                    color = accent,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold)
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A chip counts as selected when the chosen amount is within half a dollar of its
            // preset. The presets are at least 3 apart, so at most one chip is highlighted at a
            // time. For example, 7.6 highlights 8, and 6.5 highlights none.
            listOf(5.0, 8.0, 15.0, 25.0).forEach { presetUsd ->
                val selected = kotlin.math.abs(selectedUsdValue(selectedUsd) - presetUsd) < 0.5
                Surface(
                    onClick = {
                        selectPresetUsd(presetUsd, selectedUsd)
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    color = if (selected) accent.copy(alpha = 0.22f) else ObsidianBg.copy(alpha = 0.65f),
                    border = BorderStroke(1.dp, if (selected) accent else SlateBorder)
                ) {
                    presetChipContent(presetUsd, selected, accent)
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The test tags on both buttons are the identifiers UI tests use to find them, so
            // renaming either one breaks those lookups.
            Button(
                onClick = {
                    buyClick(onBuy, selectedUsd)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .testTag("token_detail_buy_sol_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NeonMint, contentColor = ObsidianBg)
            ) {
                buyButtonContent(solApprox, token, selectedUsd)
            }
            // With no open positions the sell button is not composed, and the buy button's weight
            // of 1 then fills the whole row.
            if (openPositions.isNotEmpty()) {
                // Sell All acts only on the first entry, so the order of openPositions decides
                // which position is sold.
                val position = openPositions.first()
                Button(
                    onClick = {
                        sellAllClick(onSellAll, position)
                    },
                    modifier = Modifier
                        .weight(0.75f)
                        .height(48.dp)
                        .testTag("token_detail_sell_sol_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CrimsonCoral, contentColor = Color.White)
                ) {
                    sellAllButtonLabel()
                }
            }
        }

        if (openPositions.isNotEmpty()) {
            // Border colour follows only the sign of pnlUsd, and zero counts as a gain. It can
            // therefore differ in sign from the percent passed alongside it.
            openPositions.forEach { position ->
                val pnlColor = if (position.pnlUsd >= 0) NeonMint else CrimsonCoral
                // The percent comes from peakMultiple, not from pnlUsd, so it shows the best
                // multiple reached rather than the current result. For example, 1.35 gives 35.0
                // and 0.8 gives -20.0.
                val percent = (position.peakMultiple - 1.0) * 100.0
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = ObsidianBg.copy(alpha = 0.72f),
                    border = BorderStroke(1.dp, pnlColor.copy(alpha = 0.5f))
                ) {
                    positionRowContent(position, pnlColor, percent)
                }
            }
        }
    }
}
