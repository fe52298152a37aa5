package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

// The pieces SuspendActionLambda calls: the compiled form of a suspend lambda.

typealias CoroutineContinuation = Continuation<Any?>

/** A three-argument function: (first, second, continuation) for a two-argument suspend lambda. */
typealias TriFunction = Function3<Any?, Any?, Any?, Any?>

/** A one-argument suspend block in compiled form: (callback, continuation). */
typealias SuspendBlock = Function2<ActionCallback, CoroutineContinuation, Any?>

interface ActionSource

interface ActionScope

/** What the handler gets: the lambda kind, the source and the scope it was called with. */
class ActionCallback(val kind: Int, val source: ActionSource, val scope: ActionScope?)

/**
 * A suspend lambda's continuation: resuming it runs invokeSuspend with the result and hands
 * whatever it returns (unless it suspends again) or throws to [completion].
 */
abstract class BaseSuspendLambda(val arity: Int, private val completion: CoroutineContinuation) : CoroutineContinuation {
    override val context: CoroutineContext get() = completion.context

    abstract fun invokeSuspend(p0: Any?): Any?

    override fun resumeWith(result: kotlin.Result<Any?>) {
        val outcome = try {
            invokeSuspend(result)
        } catch (e: Throwable) {
            completion.resumeWith(kotlin.Result.failure(e))
            return
        }
        if (outcome !== CoroutineMarker.COROUTINE_SUSPENDED) completion.resumeWith(kotlin.Result.success(outcome))
    }
}

object ResultUtils {
    /** Throws the failure a resume carried. */
    fun throwOnFailure(p0: Any?) {
        if (p0 is kotlin.Result<*>) p0.getOrThrow()
    }
}

object CoroutineMarker {
    val COROUTINE_SUSPENDED: Any get() = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

object UnitValue {
    val INSTANCE: Unit = Unit
}

object ErrorUtils {
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}
