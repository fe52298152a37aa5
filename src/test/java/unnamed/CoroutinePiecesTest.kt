/*
 * Tests two coroutine pieces. The first test checks that DispatchCoroutine and SuspendTask's hover
 * handler forward pointer activity to a HoverTarget, recording every dispatch and exit in one list
 * so that their order can be asserted. The second test checks SuspendActionLambda, whose handler
 * parks in suspendCoroutine so the test can decide when, and how, the stored continuation is
 * resumed.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import java.io.IOException
import kotlin.coroutines.*
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class CoroutinePiecesTest {
    @Test
    fun dispatchTargetsDefaultInModeZeroElseUserInput() = runBlocking {
        val seen = mutableListOf<Any>()
        val target = object : HoverTarget {
            override suspend fun dispatch(target: DispatchTarget) { seen += target }
            override fun onExit() { seen += "exit" }
        }
        // Modes 0, 1 and -1 account for the first three entries of the expected list: Default,
        // then UserInput twice.
        for (mode in listOf(0, 1, -1)) DispatchCoroutine(target, mode).run()
        // As SuspendTask's hover handler starts it: mouse enter dispatches, exit calls onExit(), touch is ignored.
        fun event(kind: Int, type: Int) = PointerFrame(listOf(PointerChange(1, 0, Offset.Zero, false, type)), type = kind)
        val events = SuspendTaskTest.Frames(event(4, 2), event(5, 2), event(4, 1))
        // The frames run out after the third event, so the handler's loop ends with
        // NoSuchElementException; assertThrows treats that as the normal end of the run.
        assertThrows(NoSuchElementException::class.java) {
            // Dispatchers.Unconfined runs the started work inline, so the dispatches land in seen
            // before the assertion.
            runBlocking { SuspendTask(CoroutineScope(Dispatchers.Unconfined), target)(events) }
        }
        val user = DispatchTarget.UserInput
        assertEquals(listOf(DispatchTarget.Default, user, user, user, "exit"), seen)
    }

    @Test
    fun suspendActionLambdaResumesItsCompletion() {
        var parked: Continuation<Unit>? = null
        var got: ActionCallback? = null
        // The handler stores the callback it received, then suspends and hands its continuation to
        // parked, leaving completion untouched until the test resumes it.
        val handler: suspend (ActionCallback) -> Unit = { got = it; suspendCoroutine<Unit> { c -> parked = c } }
        @Suppress("UNCHECKED_CAST")
        val block = handler as SuspendBlock
        val source = object : ActionSource {}
        val scope = object : ActionScope {}
        var outcome: kotlin.Result<Any?>? = null
        val completion = Continuation<Any?>(EmptyCoroutineContext) { outcome = it }
        val lambda = SuspendActionLambda(block, source, completion)

        // Because the handler suspended, invoke returns COROUTINE_SUSPENDED. The second argument
        // differs between the two runs ("ignored", then null), and both runs reach the handler the
        // same way.
        assertSame(COROUTINE_SUSPENDED, lambda.invoke(scope, "ignored", completion))
        // The callback carries kind 3, the source given to the constructor and the scope passed to
        // invoke. outcome is still null because nothing has completed yet.
        assertEquals(listOf(3, source, scope, null), listOf(got!!.kind, got!!.source, got!!.scope, outcome))
        parked!!.resume(Unit)
        assertEquals(Unit, outcome!!.getOrThrow())
        lambda.invoke(scope, null, completion)
        // An exception thrown into the parked continuation reaches completion as a failed Result.
        parked!!.resumeWithException(IOException("gone"))
        assertTrue(outcome!!.exceptionOrNull() is IOException)
        // With label forced to 2, invokeSuspend is expected to throw IllegalStateException.
        lambda.label = 2
        assertThrows(IllegalStateException::class.java) { lambda.invokeSuspend(Unit) }
    }
}
