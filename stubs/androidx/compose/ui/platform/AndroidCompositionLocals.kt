// Stand-in for the Android-only Compose locals LocalContext and LocalLifecycleOwner (Compose desktop lacks them).
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner

/** Same name and package as Android's; the host (test or app shell) must provide it. */
val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { error("CompositionLocal LocalContext not present") }

/** Android's deprecated alias; here it simply forwards to the multiplatform lifecycle local. */
val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner>
    get() = androidx.lifecycle.compose.LocalLifecycleOwner
