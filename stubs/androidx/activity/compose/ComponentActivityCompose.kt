// Stand-in for androidx.activity.compose.setContent: composes into a Compose Multiplatform ImageComposeScene.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers

/**
 * Composes [content] into an [ImageComposeScene] as large as the activity's display
 * (resources.displayMetrics: widthPixels x heightPixels, density), with `Dispatchers.Main` as the
 * composition's coroutine context (LaunchedEffect & co. run on the Android main looper).
 * Provides LocalContext (the activity), LocalLifecycleOwner (the activity) and the back dispatcher owner.
 * The scene is kept in [ComponentActivity.composeScene]; calling setContent again replaces the content.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    val wrapped: @Composable () -> Unit = {
        CompositionLocalProvider(
            LocalContext provides activity,
            androidx.lifecycle.compose.LocalLifecycleOwner provides activity,
            LocalOnBackPressedDispatcherOwner provides activity,
            content = content,
        )
    }
    composeScene?.let { it.setContent(wrapped); return }

    val metrics = resources.displayMetrics
    val scene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density, resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
        content = wrapped,
    )
    composeScene = scene
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            scene.close()
            if (composeScene === scene) composeScene = null
        }
    })
}
