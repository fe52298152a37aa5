package unnamed

import androidx.compose.ui.Modifier

/** The node of a [DeferredSignal]: once attached, it completes the signal its element awaits. */
class DeferredSignalNode(private val element: DeferredSignal) : Modifier.Node() {
    override fun onAttach() {
        element.node = this
        J0()
    }

    override fun onDetach() {
        if (element.node === this) element.node = null
    }

    /** A signal is awaited: complete it. */
    fun J0() {
        element.signal?.complete(Unit)
    }
}
