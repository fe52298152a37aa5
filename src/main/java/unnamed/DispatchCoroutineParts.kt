package unnamed

/** Where a [DispatchCoroutine] sends its work. */
interface WorkSource {
    suspend fun dispatch(target: DispatchTarget)
}

enum class DispatchTarget { Default, UserInput }
