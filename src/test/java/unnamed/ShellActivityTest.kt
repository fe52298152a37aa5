/*
 * Boots ShellActivity under Robolectric on a 360×640 dp screen, renders one Compose frame, and
 * checks the texts that the bundled config shows.
 */
package unnamed

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShellActivityTest {
    @Test
    fun startsTheShellThatTheBundledConfigNames() {
        val activity = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        // The !! fails the test at once if the started activity holds no scene.
        val scene = activity.composeScene!!
        scene.render(0)
        // The bundled config opens the gallery at its category list.
        assertTrue(scene.texts().toString(), scene.texts().containsAll(listOf("Library", "All videos", "Cool", "Warm")))
    }
}
