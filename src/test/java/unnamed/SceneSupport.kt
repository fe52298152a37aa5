package unnamed

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File

/** All texts in the scene's unmerged semantics tree, in drawing order. */
fun ImageComposeScene.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        n.children.forEach(::walk)
    }
    semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
    return out
}

/** A primary-button press and release at [x], [y]. */
fun ImageComposeScene.click(x: Float, y: Float, atMillis: Long) {
    sendPointerEvent(PointerEventType.Press, Offset(x, y), timeMillis = atMillis,
        buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
    sendPointerEvent(PointerEventType.Release, Offset(x, y), timeMillis = atMillis + 50,
        buttons = PointerButtons(), button = PointerButton.Primary)
}

/** The first node whose text or content description is exactly [text]. */
fun ImageComposeScene.nodeWithText(text: String): SemanticsNode? {
    fun find(n: SemanticsNode): SemanticsNode? {
        if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true) return n
        return n.children.firstNotNullOfOrNull(::find)
    }
    return semanticsOwners.firstNotNullOfOrNull { find(it.unmergedRootSemanticsNode) }
}

/** Clicks the centre of the node showing [text] (a label or an icon's description) in the current frame. */
fun ImageComposeScene.clickText(text: String, atMillis: Long) {
    val node = nodeWithText(text) ?: error("no node with text '$text' in ${texts()}")
    val c = node.boundsInRoot.center
    click(c.x, c.y, atMillis)
}

fun Image.savePng(path: String): File {
    val data = encodeToData(EncodedImageFormat.PNG) ?: error("PNG encoding failed")
    return File(path).apply { parentFile?.mkdirs(); writeBytes(data.bytes) }
}
