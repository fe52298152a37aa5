/*
 * Checks three parts of the shell that need no full screen. These are the stored mirror mode and
 * its AUTO rule, how destroyAndAwait treats a process that ignores a plain destroy, and when
 * PlaybackLifecycleEffect hands its player to the controller.
 */
package unnamed

import android.media.MediaPlayer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShellBasicsTest {
    @Test
    fun mirrorModeIsStoredAndAutoFollowsLanguageAndRegion() {
        val context = RuntimeEnvironment.getApplication()
        // Before any mode is stored, the mode reads AUTO.
        assertEquals(MirrorPreferences.MirrorMode.AUTO, MirrorPreferences.getMirrorMode(context))
        MirrorPreferences.setMirrorMode(context, MirrorPreferences.MirrorMode.CN)
        assertEquals(MirrorPreferences.MirrorMode.CN, MirrorPreferences.getMirrorMode(context))
        assertTrue(MirrorPreferences.shouldUseChinaMirror(context))
        MirrorPreferences.setMirrorMode(context, MirrorPreferences.MirrorMode.GLOBAL)
        assertFalse(MirrorPreferences.shouldUseChinaMirror(context))

        // Under AUTO, the China mirror is chosen when the app language is Chinese or the locale is
        // mainland China or Hong Kong. English with the US locale is the only case here that gets
        // the global mirror.
        val auto = MirrorPreferences.MirrorMode.AUTO
        assertTrue(MirrorPreferences.isChinaMirror(auto, AppLanguage.CHINESE, Locale.US))
        assertTrue(MirrorPreferences.isChinaMirror(auto, AppLanguage.ENGLISH, Locale.SIMPLIFIED_CHINESE))
        assertTrue(MirrorPreferences.isChinaMirror(auto, AppLanguage.ENGLISH, Locale("en", "HK")))
        assertFalse(MirrorPreferences.isChinaMirror(auto, AppLanguage.ENGLISH, Locale.US))
    }

    @Test
    fun destroyAndAwaitEscalatesOnlyWhenThePlainDestroyIsIgnored() {
        // Reading the first line blocks until the script echoes ready, so any trap is in place
        // before destroy is sent.
        fun start(script: String) = ProcessBuilder("sh", "-c", script).start().also { it.inputStream.bufferedReader().readLine() }
        assertTrue(destroyAndAwait(start("echo ready; exec sleep 30")))
        // trap '' TERM makes the shell ignore SIGTERM, and the ignore carries over exec into
        // sleep. Only a forced kill ends it, so false here marks the escalation, and the process
        // must still be dead afterwards.
        val stubborn = start("trap '' TERM; echo ready; exec sleep 30")
        assertFalse(destroyAndAwait(stubborn))
        assertFalse(isProcessAlive(stubborn))
    }

    @Test
    fun playbackLifecycleEffectHandsThePlayerOverOnStopOnlyWhenAsked() {
        for (releaseOnStop in listOf(true, false)) {
            val owner = object : LifecycleOwner {
                // createUnsafe skips the main-thread checks, so the test can move the states
                // directly.
                val registry = LifecycleRegistry.createUnsafe(this)
                override val lifecycle: Lifecycle get() = registry
            }
            owner.registry.currentState = Lifecycle.State.RESUMED
            val player = MediaPlayer()
            val handed = mutableListOf<MediaPlayer>()
            val scene = ImageComposeScene(10, 10) {
                CompositionLocalProvider(LocalLifecycleOwner provides owner) {
                    PlaybackLifecycleEffect(PlaybackController { handed += it }, player, releaseOnStop)
                }
            }
            scene.render(0)
            // ON_PAUSE must release nothing. Only ON_STOP with releaseOnStop true hands the player
            // over.
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            assertEquals(emptyList<MediaPlayer>(), handed)
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            assertEquals(if (releaseOnStop) listOf(player) else emptyList(), handed)
            scene.close()
        }
    }
}
