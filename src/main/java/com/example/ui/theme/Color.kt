package com.example.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ──────────────────────────────────────────────
// Moonlit Pulse — dark palette with neon accents
// ──────────────────────────────────────────────

// Background layers
val ObsidianBg = Color(0xFF030611)
/**
 * Opaque ARGB like every color here; used as the scheme's surface.
 */
val SlateSurface = Color(0xFF0B1326)
/**
 * Becomes surfaceVariant, drawn under TextSecondary text.
 */
val SlateSurfaceElevated = Color(0xFF121E3A)
/**
 * Used as the scheme outline; MoonBorderBright below is outlineVariant.
 */
val SlateBorder = Color(0xFF2D4573)
val MoonBorderBright = Color(0xFF74A2FF)

// Primary accent — Neon Mint
val NeonMint = Color(0xFF3DF5C1)
/**
 * Each Dim shade is its accent's container color in MoonPulseColorScheme, with the bright accent
 * drawn on it, so changing either side changes that pair's contrast.
 */
val NeonMintDim = Color(0xFF092D2A)

// Secondary accent — Electric Cyan
val ElectricCyan = Color(0xFF7CE0FF)
val ElectricCyanDim = Color(0xFF0C2A46)

// Tertiary / Warning — Solar Amber
val SolarAmber = Color(0xFFFCD34D)
val SolarAmberDim = Color(0xFF382B0C)

// Error / Hot — Crimson Coral
val CrimsonCoral = Color(0xFFFF5E7E)
val CrimsonCoralDim = Color(0xFF3C0E1E)

// Violet accent
val VioletPulse = Color(0xFFB197FC)

// Text
val TextPrimary = Color(0xFFFFFFFF)
/**
 * Used as onSurfaceVariant; TextPrimary covers onBackground and onSurface.
 */
val TextSecondary = Color(0xFFDCE7FC)
val TextMuted = Color(0xFFA6BAE0)

// Background wash, fading down to the obsidian base
val MoonAuroraBgBrush = Brush.verticalGradient(
  colors = listOf(
    Color(0xFF070D20),
    Color(0xFF040814),
    Color(0xFF030611),
  ),
)

// Header wash
val MoonFluidHeaderBrush = Brush.linearGradient(
  colors = listOf(
    Color(0xFF0F1A38),
    Color(0xFF182A56),
    Color(0xFF102044),
  ),
  start = Offset(0f, 0f),
  end = Offset(900f, 420f),
)

// Card background
val MoonFluidCardBrush = Brush.linearGradient(
  colors = listOf(
    Color(0xFF0C152B),
    Color(0xFF111E3B),
    Color(0xFF0B1327),
  ),
)

// Border: cyan → violet → mint shimmer
val MoonFluidBorderBrush = Brush.horizontalGradient(
  colors = listOf(
    ElectricCyan,
    VioletPulse,
    NeonMint,
  ),
)

// Gold accent brush: amber → cyan → mint
val MoonFluidGoldBrush = Brush.horizontalGradient(
  colors = listOf(
    SolarAmber,
    ElectricCyan,
    NeonMint,
  ),
)

// Other names the screens use, drawn from the same palette
val darkBase = ObsidianBg
val SlatePureBlack = Color(0xFF000000)
val ObsidianSurface = SlateSurface
val Obsidian800 = SlateSurfaceElevated
val borderStroke = SlateBorder
val BorderDark = SlateBorder
val errorRed = CrimsonCoral
val Danger = CrimsonCoral
val Success = NeonMint
val RugCoralRed = CrimsonCoral
val textSlateMuted = TextMuted
val MutedSlateText = TextMuted
val textSlateDim = Color(0xFF7D8DB0)
val coolAsh = Color(0xFF94A3B8)
val neonPurple = Color(0xFFA855F7)
val starkPurpleLight = Color(0xFFD8B4FE)
val solTeal = Color(0xFF14F195)
val solLime = Color(0xFFB6F542)
val bnbYellow = Color(0xFFF3BA2F)
val warpAmber = Color(0xFFFF9F1C)
