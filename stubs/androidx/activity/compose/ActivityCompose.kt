// Stand-in for androidx.activity.compose: BackHandler over the activity's OnBackPressedDispatcher and
// rememberLauncherForActivityResult over startActivityForResult/onActivityResult.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.findComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

/** As in androidx: the provided owner, else the activity found from LocalContext (null for an Application). */
object LocalOnBackPressedDispatcherOwner {
    private val local = compositionLocalOf<OnBackPressedDispatcherOwner?> { null }

    val current: OnBackPressedDispatcherOwner?
        @Composable get() = local.current ?: LocalContext.current.findComponentActivity()

    infix fun provides(dispatcherOwner: OnBackPressedDispatcherOwner): ProvidedValue<OnBackPressedDispatcherOwner?> =
        local.provides(dispatcherOwner)
}

/**
 * Registers an OnBackPressedCallback with the dispatcher of the activity (LocalOnBackPressedDispatcherOwner /
 * LocalContext), tied to LocalLifecycleOwner (active while STARTED). [enabled] is applied after each
 * (re)composition; the callback is removed when this leaves the composition.
 * Without an activity (e.g. LocalContext is the Application) it does nothing.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember {
        object : OnBackPressedCallback(enabled) {
            override fun handleOnBackPressed() = currentOnBack()
        }
    }
    SideEffect { callback.isEnabled = enabled }
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, dispatcher) {
        dispatcher?.addCallback(lifecycleOwner, callback)
        onDispose { callback.remove() }
    }
}

/**
 * launch(input) = activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
 * ComponentActivity.onActivityResult(requestCode, ...) delivers contract.parseResult(resultCode, data) to onResult.
 */
class ManagedActivityResultLauncher<I, O> internal constructor(
    override val contract: ActivityResultContract<I, O>,
    private val activity: ComponentActivity?,
    private val onResult: (O) -> Unit,
) : ActivityResultLauncher<I>() {
    private var requestCode: Int? = null

    internal fun register() {
        if (activity != null && requestCode == null) {
            requestCode = activity.registerActivityResultCallback { resultCode, data ->
                onResult(contract.parseResult(resultCode, data))
            }
        }
    }

    override fun launch(input: I) {
        val a = activity ?: error("rememberLauncherForActivityResult needs a ComponentActivity as LocalContext")
        val code = requestCode ?: error("launcher is not registered (launch it after composition, e.g. from a click)")
        @Suppress("DEPRECATION")
        a.startActivityForResult(contract.createIntent(a, input), code)
    }

    override fun unregister() {
        requestCode?.let { activity?.unregisterActivityResultCallback(it) }
        requestCode = null
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val currentOnResult by rememberUpdatedState(onResult)
    val context = LocalContext.current
    val launcher = remember(contract, context) {
        ManagedActivityResultLauncher(contract, context.findComponentActivity()) { currentOnResult(it) }
    }
    DisposableEffect(launcher) {
        launcher.register()
        onDispose { launcher.unregister() }
    }
    return launcher
}
