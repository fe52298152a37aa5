/*
 * Runs a suspending handler as a three-argument lambda: each invoke builds a new instance holding
 * the scope as input, then invokeSuspend calls the handler with an ActionCallback and returns
 * COROUTINE_SUSPENDED or Unit.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

@Suppress("UNUSED")
class SuspendActionLambda(
    val handler: SuspendBlock,
    val source: ActionSource,
    continuation: Continuation<Any?>,
) : BaseSuspendLambda(3, continuation), Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(scope: Any?, ignored: Any?, completion: Any?): Any? {
        // A fresh instance per call keeps label and input separate between invocations; the
        // second argument is ignored.
        return SuspendActionLambda(handler, source, completion as Continuation<Any?>).apply { input = scope as ActionScope }.invokeSuspend(Unit)
    }

    var input: ActionScope? = null

    // 0: not started yet, 1: resumed after the handler suspended
    var label: Int = 0

    override fun invokeSuspend(resumeResult: Any?): Any? {
        when (label) {
            0 -> {
                ResultUtils.throwOnFailure(resumeResult)
                val callback = ActionCallback(3, source, input)
                // Set before the call, so a resume of this continuation after the handler suspends
                // lands in branch 1.
                label = 1
                val result = this.handler.invoke(callback, this)
                if (result === COROUTINE_SUSPENDED) {
                    return result
                }
            }
            // A failed resume result is rethrown here; a successful one falls through to return
            // Unit.
            1 -> ResultUtils.throwOnFailure(resumeResult)
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return Unit
    }
}
