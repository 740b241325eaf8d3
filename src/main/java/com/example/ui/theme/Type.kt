package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

/** Monospace family for prices, addresses and figures. */
val MonoFontFamily = FontFamily.Monospace

/** Material 3 type scale used by MoonPulseTheme. */
val appTypography = Typography()
