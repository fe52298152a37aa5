/*
 * Reads a flag from the composition's Android context once, then reuses it across recompositions.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun contextFlag(): Boolean {
    val context = LocalContext.current
    // With no keys, a later context change does not trigger a new read.
    return remember {
        ContextFlags.read(context)
    }
}
