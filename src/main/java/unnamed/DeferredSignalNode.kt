package unnamed

import androidx.compose.ui.Modifier

/** The node of a [DeferredSignal]: once attached, it completes the signal its element awaits. */
class DeferredSignalNode(private val element: DeferredSignal) : Modifier.Node() {
    override fun onAttach() {
        element.node = this
        completeSignal()
    }

    override fun onDetach() {
        if (element.node === this) element.node = null
    }

    /** A signal is awaited: complete it. */
    fun completeSignal() {
        element.signal?.complete(Unit)
    }
}
