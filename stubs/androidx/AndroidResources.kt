// Stand-in for androidx.compose.ui.res on Android: reads the resources of LocalContext.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String = LocalContext.current.resources.getString(id, *formatArgs)

/** Bitmap drawables (PNG/JPEG/WebP bytes, decoded by Skia). */
@Composable
fun painterResource(id: Int): Painter {
    val res = LocalContext.current.resources
    return remember(res, id) {
        // Decodes the raw resource only as a bitmap. The Android painterResource also loads vector
        // drawables.
        val bytes = res.openRawResource(id).use { it.readBytes() }
        BitmapPainter(org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}
