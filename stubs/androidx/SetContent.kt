// Stand-in for androidx.activity.compose.setContent: hosts the activity's composition in an
// offscreen Compose scene (or in a launcher's sink) and provides LocalContext and LocalView.
package androidx.activity.compose

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val view = FrameLayout(this)   // the Android View behind LocalView (nothing is drawn in it)
    setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    val activity = this
    ComposeHost.show(this) {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalView provides view,
            LocalLifecycleOwner provides activity,
        ) { content() }
    }
}

/**
 * Where setContent's content goes. A launcher or test sets [sink]; otherwise the content is
 * composed into an offscreen [ImageComposeScene] that can be rendered.
 */
object ComposeHost {
    var sink: ((ComponentActivity, @Composable () -> Unit) -> Unit)? = null
    var width = 411; var height = 891; var density = 2f     // a phone-sized window
    val scenes = java.util.WeakHashMap<ComponentActivity, ImageComposeScene>()

    fun show(activity: ComponentActivity, content: @Composable () -> Unit) {
        val s = sink
        if (s != null) { s(activity, content); return }
        scenes.remove(activity)?.close()
        scenes[activity] = ImageComposeScene((width * density).toInt(), (height * density).toInt(), Density(density), content = content)
    }
}
