// Stand-in for androidx.core.view.WindowCompat (the AAR is not served here): forwards the bar
// appearance to the platform WindowInsetsController.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

object WindowCompat {
    /**
     * The view argument is ignored here. The library passes it on to the controller it builds.
     */
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat = WindowInsetsControllerCompat(window)
}

class WindowInsetsControllerCompat(private val window: Window) {
    var isAppearanceLightStatusBars: Boolean
        get() = flag(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = set(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)
    var isAppearanceLightNavigationBars: Boolean
        get() = flag(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = set(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    private fun flag(mask: Int) = ((window.insetsController?.systemBarsAppearance ?: 0) and mask) != 0
    private fun set(mask: Int, on: Boolean) {
        window.insetsController?.setSystemBarsAppearance(if (on) mask else 0, mask)
    }
}
