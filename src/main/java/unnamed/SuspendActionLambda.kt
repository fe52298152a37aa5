package unnamed

@Suppress("UNUSED")
class SuspendActionLambda(
    val handler: SuspendBlock,
    val source: ActionSource,
    continuation: CoroutineContinuation,
) : BaseSuspendLambda(3, continuation), TriFunction {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // A fresh instance per call keeps label and input separate between invocations; p2 is
        // ignored.
        return SuspendActionLambda(handler, source, p3 as CoroutineContinuation).apply { input = p1 as ActionScope }.invokeSuspend(UnitValue.INSTANCE)
    }

    var input: ActionScope? = null

    // 0: not started yet, 1: resumed after the handler suspended
    var label: Int = 0

    override fun invokeSuspend(p0: Any?): Any? {
        when (label) {
            0 -> {
                ResultUtils.throwOnFailure(p0)
                val callback = ActionCallback(3, source, input)
                // Set before calling the handler, so a resume after suspension enters branch 1
                // instead of running the handler again.
                label = 1
                val result = this.handler.invoke(callback, this)
                if (result === CoroutineMarker.COROUTINE_SUSPENDED) {
                    return result
                }
            }
            1 -> ResultUtils.throwOnFailure(p0)
            else -> {
                ErrorUtils.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return UnitValue.INSTANCE
    }
}
