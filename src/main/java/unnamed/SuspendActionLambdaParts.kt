package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// The pieces SuspendActionLambda calls: the compiled form of a suspend lambda.

/** A one-argument suspend block in compiled form: (callback, continuation). */
typealias SuspendBlock = Function2<ActionCallback, Continuation<Any?>, Any?>

interface ActionSource

interface ActionScope

/** What the handler gets: the lambda kind, the source and the scope it was called with. */
class ActionCallback(val kind: Int, val source: ActionSource, val scope: ActionScope?)

/**
 * A suspend lambda's continuation: resuming it runs invokeSuspend with the result and hands
 * whatever it returns (unless it suspends again) or throws to [completion].
 */
abstract class BaseSuspendLambda(val arity: Int, private val completion: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext get() = completion.context

    abstract fun invokeSuspend(resumeResult: Any?): Any?

    override fun resumeWith(result: kotlin.Result<Any?>) {
        val outcome = try {
            invokeSuspend(result)
        } catch (e: Throwable) {
            completion.resumeWith(kotlin.Result.failure(e))
            return
        }
        if (outcome !== COROUTINE_SUSPENDED) completion.resumeWith(kotlin.Result.success(outcome))
    }
}

object ResultUtils {
    /** Throws the failure a resume carried. */
    fun throwOnFailure(resumeResult: Any?) {
        if (resumeResult is kotlin.Result<*>) resumeResult.getOrThrow()
    }
}
