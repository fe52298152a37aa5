package unnamed

import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import kotlin.math.abs

/** Starts ShellActivity showing [content] instead of the bundled config's shell. */
fun startGallery(content: @Composable (ShellActivity) -> Unit): ShellDriver {
    val controller = Robolectric.buildActivity(ShellActivity::class.java).setup()
    val activity = controller.get()
    activity.setContent { content(activity) }
    return ShellDriver(controller, File("target/test-shell")).also { it.run("wait 100") }
}

val ShellDriver.texts: List<String> get() = activity.composeScene!!.texts()

private fun ShellDriver.nodes(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    activity.composeScene!!.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
    return out
}

/** The centres of the clickable nodes on the row of the node showing [text], left to right. */
fun ShellDriver.buttonsBeside(text: String): List<Offset> {
    val y = activity.composeScene!!.nodeWithText(text)!!.boundsInRoot.center.y
    return nodes().filter { it.config.contains(SemanticsActions.OnClick) && abs(it.boundsInRoot.center.y - y) < 30 }
        .map { it.boundsInRoot.center }.distinct().sortedBy { it.x }
}

fun ShellDriver.tapAt(p: Offset) = run("at ${p.x} ${p.y}")

/** Steps the clock until [done] (the player's data source is set on Dispatchers.IO). */
fun ShellDriver.until(done: () -> Boolean) {
    repeat(200) { if (done()) return; run("wait 16"); Thread.sleep(2) }
    check(done()) { "timed out; texts: $texts" }
}

/** ShadowMediaPlayer that also keeps the playback speed. */
@Implements(MediaPlayer::class)
class SpeedShadowMediaPlayer : ShadowMediaPlayer() {
    var speed = 1f

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        speed = params.speed
    }
}
