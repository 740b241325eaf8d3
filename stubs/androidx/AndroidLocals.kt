// Stand-in for the Android-only composition locals of androidx.compose.ui.platform; the
// setContent stand-in provides them.
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext not provided: call setContent") }
val LocalView = staticCompositionLocalOf<View> { error("LocalView not provided: call setContent") }
