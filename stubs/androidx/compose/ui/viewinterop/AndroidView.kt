// Stand-in for androidx.compose.ui.viewinterop.AndroidView on top of an ImageComposeScene host.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.findActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt

val NoOpUpdate: View.() -> Unit = {}

/**
 * Creates the view once with LocalContext (the activity), adds it to the activity's window with
 * addContentView (so it is attached to a window like on a device), keeps its layout params at the
 * composable's size and position in the root, runs [update] after every recomposition of this call
 * (androidx runs it only when state read inside changes), and removes the view + calls [onRelease]
 * when it leaves the composition. The Compose frame (PNG) shows nothing where the view is: Android
 * views are not drawn into the skia scene.
 */
@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onReset: ((T) -> Unit)? = null,
    onRelease: (T) -> Unit = NoOpUpdate,
    update: (T) -> Unit = NoOpUpdate,
) {
    @Suppress("UNUSED_VARIABLE") val unusedReset = onReset // no reuse (lazy lists) in the stand-in
    val context = LocalContext.current
    val view = remember { factory(context) }
    val activity = remember(context) { context.findActivity() }
    DisposableEffect(view, activity) {
        if (activity != null && view.parent == null) {
            activity.addContentView(view, FrameLayout.LayoutParams(0, 0))
        }
        onDispose {
            (view.parent as? ViewGroup)?.removeView(view)
            onRelease(view)
        }
    }
    SideEffect { update(view) }
    Layout(
        modifier = modifier.onGloballyPositioned { coords ->
            val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return@onGloballyPositioned
            val pos = coords.positionInRoot()
            val x = pos.x.roundToInt(); val y = pos.y.roundToInt()
            if (lp.width != coords.size.width || lp.height != coords.size.height || lp.leftMargin != x || lp.topMargin != y) {
                lp.width = coords.size.width; lp.height = coords.size.height
                lp.leftMargin = x; lp.topMargin = y
                view.layoutParams = lp
            }
        },
    ) { _, constraints ->
        view.measure(spec(constraints.minWidth, constraints.maxWidth, constraints.hasBoundedWidth),
            spec(constraints.minHeight, constraints.maxHeight, constraints.hasBoundedHeight))
        val w = view.measuredWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
        val h = view.measuredHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(w, h) {}
    }
}

private fun spec(min: Int, max: Int, bounded: Boolean): Int = when {
    bounded && min == max -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY)
    bounded -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST)
    else -> View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
}
