/*
 * Builds the app's Material 3 theme from the palette colors. A dark color scheme and three rounded
 * corner sizes go into MaterialTheme. On a real device, a side effect also sets the status and
 * navigation bar icons to light so they stay visible over the dark background.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * Each container color pairs with its full accent as the on-color, and the filled accents use the
 * obsidian background as their content color.
 */
private val MoonPulseColorScheme =
  darkColorScheme(
    primary = NeonMint,
    onPrimary = ObsidianBg,
    primaryContainer = NeonMintDim,
    onPrimaryContainer = NeonMint,
    secondary = ElectricCyan,
    onSecondary = ObsidianBg,
    secondaryContainer = ElectricCyanDim,
    onSecondaryContainer = ElectricCyan,
    tertiary = SolarAmber,
    onTertiary = ObsidianBg,
    tertiaryContainer = SolarAmberDim,
    onTertiaryContainer = SolarAmber,
    background = ObsidianBg,
    onBackground = TextPrimary,
    surface = SlateSurface,
    onSurface = TextPrimary,
    surfaceVariant = SlateSurfaceElevated,
    onSurfaceVariant = TextSecondary,
    error = CrimsonCoral,
    onError = Color.White,
    errorContainer = CrimsonCoralDim,
    onErrorContainer = CrimsonCoral,
    outline = SlateBorder,
    outlineVariant = MoonBorderBright,
  )

val MoonPulseShapes =
  Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
  )

@Composable
fun MoonPulseTheme(content: @Composable () -> Unit) {
  val view = LocalView.current
  // Skipped in layout previews, where there is no real activity window to change.
  if (!view.isInEditMode) {
    SideEffect {
      // Dark theme: keep status and navigation bar icons light
      val window = (view.context as? Activity)?.window
      // The safe cast gives null when the view's context is not an Activity, and then the bar
      // icons are left unchanged.
      if (window != null) {
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = false
      }
    }
  }

  MaterialTheme(
    colorScheme = MoonPulseColorScheme,
    shapes = MoonPulseShapes,
    typography = appTypography,
    content = content,
  )
}
