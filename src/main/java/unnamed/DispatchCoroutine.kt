package unnamed

/** Dispatches on [flow] with [DispatchTarget.Default] in mode 0 and [DispatchTarget.UserInput] otherwise. */
class DispatchCoroutine(
    private val flow: WorkSource,
    private val mode: Int,
) {
    suspend fun run() {
        // Every nonzero mode, negative ones included, selects UserInput.
        when (mode) {
            0 -> flow.dispatch(DispatchTarget.Default)
            else -> flow.dispatch(DispatchTarget.UserInput)
        }
    }
}
