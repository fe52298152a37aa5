// Stand-in for androidx.activity.ComponentActivity on top of android.app.Activity (runs under Robolectric).
package androidx.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner, OnBackPressedDispatcherOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /** Fallback = Activity.onBackPressed (finishes the activity). */
    override val onBackPressedDispatcher: OnBackPressedDispatcher = OnBackPressedDispatcher { superOnBackPressed() }

    /**
     * Stand-in extra (not in androidx): the scene that `setContent {}` composed into, so a launcher or a
     * test can render it (`render(nanoTime)` -> skia Image) and send pointer events. Closed on destroy.
     */
    var composeScene: ImageComposeScene? = null
        internal set

    private val resultCallbacks = HashMap<Int, (resultCode: Int, data: Intent?) -> Unit>()
    private var nextRequestCode = 0x1000

    init {
        // As androidx does on API 29+: lifecycle events come from the activity's own lifecycle callbacks,
        // ON_CREATE/ON_START/ON_RESUME after the activity's method, ON_PAUSE/ON_STOP/ON_DESTROY before it.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) = handle(Lifecycle.Event.ON_CREATE)
            override fun onActivityPostStarted(activity: Activity) = handle(Lifecycle.Event.ON_START)
            override fun onActivityPostResumed(activity: Activity) = handle(Lifecycle.Event.ON_RESUME)
            override fun onActivityPrePaused(activity: Activity) = handle(Lifecycle.Event.ON_PAUSE)
            override fun onActivityPreStopped(activity: Activity) = handle(Lifecycle.Event.ON_STOP)
            override fun onActivityPreDestroyed(activity: Activity) = handle(Lifecycle.Event.ON_DESTROY)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun handle(event: Lifecycle.Event) {
        lifecycleRegistry.handleLifecycleEvent(event)
    }

    private fun superOnBackPressed() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    @Deprecated("Use onBackPressedDispatcher", ReplaceWith("onBackPressedDispatcher.onBackPressed()"))
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    /** Stand-in extra (androidx uses an ActivityResultRegistry): reserve a request code for a result callback. */
    fun registerActivityResultCallback(callback: (resultCode: Int, data: Intent?) -> Unit): Int {
        val code = nextRequestCode++
        resultCallbacks[code] = callback
        return code
    }

    fun unregisterActivityResultCallback(requestCode: Int) {
        resultCallbacks.remove(requestCode)
    }

    @Deprecated("Use rememberLauncherForActivityResult")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }
}

/** Walks ContextWrappers to the activity (null for an Application context). */
fun Context.findComponentActivity(): ComponentActivity? = findActivity() as? ComponentActivity

fun Context.findActivity(): Activity? {
    var c: Context? = this
    while (c != null) {
        if (c is Activity) return c
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}
