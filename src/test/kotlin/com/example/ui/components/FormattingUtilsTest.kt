package com.example.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class FormattingUtilsTest {
    @Test
    fun percentsArePlainSignedWithTwoDecimals() {
        assertEquals("+3.46%", formatPct(3.456))
        assertEquals("-0.50%", formatPct(-0.5))
        assertEquals("+0.00%", formatPct(0.0))
    }

    @Test
    fun usdPricesKeepFourSignificantDigitsBelowOneDollar() {
        assertEquals("$1,234.50", formatUsdPrice(1234.5))
        assertEquals("$0.05123", formatUsdPrice(0.05123))
        assertEquals("$0.00001234", formatUsdPrice(0.0000123449))
        assertEquals("$0.00", formatUsdPrice(0.0))
    }

    @Test
    fun compactAmountsUseKMB() {
        assertEquals("$950", formatCompactUsd(950.0))
        assertEquals("$12.3K", formatCompactUsd(12_300.0))
        assertEquals("$4.56M", formatCompactUsd(4_560_000.0))
        assertEquals("-$1.20B", formatCompactUsd(-1_200_000_000.0))
        assertEquals("$69.0K MC", formatMarketCap(69_000.0))
        assertEquals("1.5000 SOL", formatSolPrice(1.5))
    }

    @Test
    fun quotedAmountsSwitchToSolOnlyWithAUsableSolPrice() {
        assertEquals("10.0K SOL", formatCompactQuotedAmount(1_500_000.0, PriceQuoteUnit.SOL, 150.0))
        assertEquals("0.6667 SOL", formatCompactQuotedAmount(100.0, PriceQuoteUnit.SOL, 150.0))
        assertEquals("$1.50M", formatCompactQuotedAmount(1_500_000.0, PriceQuoteUnit.SOL, 0.0))
        assertEquals("$1.50M", formatCompactQuotedAmount(1_500_000.0, PriceQuoteUnit.MC_USD, 150.0))
        assertEquals("0.00001 SOL", formatQuotedPrice(0.0015, PriceQuoteUnit.SOL, 150.0))
        assertEquals("$0.0015", formatQuotedPrice(0.0015, PriceQuoteUnit.USD, 150.0))
    }

    @Test
    fun relativeAgeIsShort() {
        val now = System.currentTimeMillis()
        assertEquals("—", formatRelativeAge(0L))
        assertEquals("0s", formatRelativeAge(now + 60_000L))
        assertEquals("45s", formatRelativeAge(now - 45_500L))
        assertEquals("12m", formatRelativeAge(now - 12 * 60_000L - 500L))
        assertEquals("5h", formatRelativeAge(now - 5 * 3_600_000L - 500L))
        assertEquals("3d", formatRelativeAge(now - 3 * 86_400_000L - 500L))
    }
}
