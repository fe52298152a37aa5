package unnamed

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class CoroutinePiecesTest {
    @Test
    fun dispatchCoroutineTargetsDefaultInModeZeroAndUserInputOtherwise() = runBlocking {
        val seen = mutableListOf<Any>()
        val target = object : o45 {
            override suspend fun dispatch(target: DispatchTarget) { seen += target }
            override fun a() { seen += "exit" }
        }
        for (mode in listOf(0, 1, -1)) DispatchCoroutine(target, mode).run()
        assertEquals(listOf(DispatchTarget.Default, DispatchTarget.UserInput, DispatchTarget.UserInput), seen)

        // As SuspendTask's hover handler starts it: mouse enter dispatches, exit calls a(), touch is ignored.
        seen.clear()
        fun event(kind: Int, type: Int) = PointerFrame(listOf(gn3(1, 0, Offset.Zero, false, type)), f = kind)
        val events = SuspendTaskTest.Frames(event(4, 2), event(5, 2), event(4, 1))
        try {
            SuspendTask(CoroutineScope(Dispatchers.Unconfined), target)(events)
            fail()
        } catch (_: NoSuchElementException) {
        }
        assertEquals(listOf(DispatchTarget.UserInput, "exit"), seen)
    }

    @Test
    fun suspendActionLambdaResumesThroughItsCompletion() {
        var parked: Continuation<Unit>? = null
        var got: ActionCallback? = null
        val handler: suspend (ActionCallback) -> Unit = { got = it; suspendCoroutine<Unit> { c -> parked = c } }
        @Suppress("UNCHECKED_CAST")
        val block = handler as SuspendBlock
        val source = object : ActionSource {}
        val scope = object : ActionScope {}
        var outcome: kotlin.Result<Any?>? = null
        val completion = Continuation<Any?>(EmptyCoroutineContext) { outcome = it }
        val lambda = SuspendActionLambda(block, source, completion)

        assertSame(COROUTINE_SUSPENDED, lambda.invoke(scope, "ignored", completion))
        assertEquals(listOf(3, source, scope), listOf(got!!.kind, got!!.source, got!!.scope))
        assertNull(outcome)
        parked!!.resume(Unit)
        assertEquals(Unit, outcome!!.getOrThrow())

        outcome = null
        lambda.invoke(scope, null, completion)
        parked!!.resumeWithException(IOException("gone"))
        assertTrue(outcome!!.exceptionOrNull() is IOException)

        lambda.label = 2
        try {
            lambda.invokeSuspend(Unit)
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("call to 'resume' before 'invoke' with coroutine", e.message)
        }
    }
}
