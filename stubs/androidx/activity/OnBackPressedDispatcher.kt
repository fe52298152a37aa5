// Stand-in for androidx.activity's back handling (Google's androidx.activity artifact is not on Maven Central).
package androidx.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Same shape as androidx.activity.Cancellable. */
fun interface Cancellable {
    fun cancel()
}

/**
 * A back handler. The most recently added *enabled* callback of a dispatcher gets the back press.
 * Changing [isEnabled] takes effect for the next [OnBackPressedDispatcher.onBackPressed].
 */
abstract class OnBackPressedCallback(enabled: Boolean) {
    var isEnabled: Boolean = enabled

    private val cancellables = mutableListOf<Cancellable>()

    abstract fun handleOnBackPressed()

    /** Removes this callback from every dispatcher it was added to. */
    fun remove() {
        val copy = cancellables.toList()
        cancellables.clear()
        copy.forEach { it.cancel() }
    }

    internal fun addCancellable(c: Cancellable) { cancellables += c }
    internal fun removeCancellable(c: Cancellable) { cancellables -= c }
}

interface OnBackPressedDispatcherOwner : LifecycleOwner {
    val onBackPressedDispatcher: OnBackPressedDispatcher
}

/**
 * Minimal dispatcher: [onBackPressed] calls the last added enabled callback, or [fallbackOnBackPressed]
 * when there is none (ComponentActivity passes Activity.onBackPressed, which finishes the activity).
 */
class OnBackPressedDispatcher @JvmOverloads constructor(
    private val fallbackOnBackPressed: Runnable? = null,
) {
    private val callbacks = ArrayDeque<OnBackPressedCallback>()

    fun addCallback(onBackPressedCallback: OnBackPressedCallback) {
        addCancellableCallback(onBackPressedCallback)
    }

    /**
     * Lifecycle-aware add, as in androidx: the callback is active only while [owner] is at least STARTED,
     * and is removed for good when [owner] is destroyed.
     */
    fun addCallback(owner: LifecycleOwner, onBackPressedCallback: OnBackPressedCallback) {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        var current: Cancellable? = null
        val observer = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_START -> current = addCancellableCallback(onBackPressedCallback)
                    Lifecycle.Event.ON_STOP -> { current?.cancel(); current = null }
                    Lifecycle.Event.ON_DESTROY -> { current?.cancel(); current = null; lifecycle.removeObserver(this) }
                    else -> Unit
                }
            }
        }
        lifecycle.addObserver(observer)   // replays ON_START when the owner is already started
        onBackPressedCallback.addCancellable(object : Cancellable {
            override fun cancel() {
                lifecycle.removeObserver(observer)
                current?.cancel()
                current = null
                onBackPressedCallback.removeCancellable(this)
            }
        })
    }

    private fun addCancellableCallback(callback: OnBackPressedCallback): Cancellable {
        callbacks.addLast(callback)
        val c = object : Cancellable {
            override fun cancel() {
                callbacks.remove(callback)
                callback.removeCancellable(this)
            }
        }
        callback.addCancellable(c)
        return c
    }

    fun hasEnabledCallbacks(): Boolean = callbacks.any { it.isEnabled }

    fun onBackPressed() {
        val callback = callbacks.lastOrNull { it.isEnabled }
        if (callback != null) callback.handleOnBackPressed() else fallbackOnBackPressed?.run()
    }
}
