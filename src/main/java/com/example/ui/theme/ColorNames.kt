package com.example.ui.theme

// Lower-case names the screens import for the palette and type above
val obsidianBg = ObsidianBg
val slateSurface = SlateSurface
val slateSurfaceElevated = SlateSurfaceElevated
val slateBorder = SlateBorder
val moonBorderBright = MoonBorderBright
val neonMint = NeonMint
val electricCyan = ElectricCyan
val solarAmber = SolarAmber
val crimsonCoral = CrimsonCoral
val violetPulse = VioletPulse
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val moonFluidCardBrush = MoonFluidCardBrush
val monoFontFamily = MonoFontFamily
