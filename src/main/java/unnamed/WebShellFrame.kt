/*
 * Lays out the WEB shell's Compose screen: WebShellFrame resolves a status-bar appearance from the
 * config and the page's theme-color, applies it to the activity window after each composition, and
 * stacks a StatusBand, the shell's WebView and a floating bubble whose tap toggles a centred menu.
 * StatusBand paints the strip under the status bar, which drawBehindStatusBar opens up by letting
 * the window's content extend under the system bars. The menu's items act directly on the shell's
 * WebView. Two pieces of state drive recomposition: shell.pageThemeColor, which the shell sets
 * when a page finishes loading, and the local menuOpen flag.
 */
package unnamed

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Build
import android.view.View
import android.view.Window
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The WEB shell's screen: the status bar coloured from the config's status bar block and the page's
 * theme-color, the page below it, and the floating bubble over the page, whose tap opens its menu.
 */
@Composable
fun WebShellFrame(activity: Activity, shell: WebShell, config: ShellConfig) {
    val bar = config.statusBarConfig
    val themeColor = MaterialTheme.colorScheme.surface.toArgb()
    // pageThemeColor is Compose state, so reading it here recomposes the frame when a newly loaded
    // page reports a different theme-color, and that change reaches the remembered appearance
    // below.
    val pageTop = shell.pageThemeColor
    // The shell has no tab colour, no browser toolbar and no classic window, and its page stays
    // below the bar.
    val appearance = remember(bar, pageTop, themeColor) {
        // Keyed on bar, pageTop and themeColor, so the theme is resolved again only when the
        // config, the page's colour or the surface colour changes.
        resolveTheme(
            bar.mode, bar.customColor, bar.backgroundType, bar.backgroundImage, bar.backgroundAlpha,
            bar.darkIcons, pageTop, null, themeColor, false, false, false,
        )
    }
    // SideEffect runs after every successful composition, so the window flags and the appearance
    // are applied again on each pass, with drawBehindStatusBar always going first.
    SideEffect {
        drawBehindStatusBar(activity.window)
        appearance.apply(activity)
    }
    // One store per activity, kept across recompositions; bubbleLayout reads and saves the
    // bubble's position through it under the "web" key.
    val store = remember(activity) { PositionStore(activity) }
    // Rebuilt only when the configured label changes.
    val label = remember(config.bubbleConfig.label) { LabelSource(config.bubbleConfig.label) }
    // Starts closed; the bubble toggles it and picking any item clears it.
    var menuOpen by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // The Box draws its children in order, so the bubble and then the menu lie over the page.
    Box(Modifier.fillMaxSize()) {
        // Insets are padded only on the sides and the bottom; the top is left open so StatusBand
        // takes the status bar's height at the head of the column.
        Column(
            Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)),
        ) {
            StatusBand(appearance)
            // weight(1f) gives the WebView all the height left after the band.
            WebShellScreen(shell, Modifier.fillMaxWidth().weight(1f))
        }
        // The tap toggles, so tapping the bubble again closes an open menu without running an
        // item.
        bubbleLayout(label, config.bubbleConfig.alignment, store, "web", onClick = { menuOpen = !menuOpen })
        // The menu is composed only while open; closing it removes it from composition.
        if (menuOpen) {
            val items = listOf(
                BubbleMenuItem(Icons.Filled.Refresh, Strings.reloadPage, colors.primary) { shell.webView.reload() },
                BubbleMenuItem(Icons.AutoMirrored.Filled.ArrowBack, Strings.goBack, colors.secondary) {
                    // With no earlier page in the WebView's history the item only closes the menu.
                    if (shell.webView.canGoBack()) shell.webView.goBack()
                },
            )
            BubbleMenu(items, onPick = { menuOpen = false })
        }
    }
}

/** The band behind the transparent status bar: the bar's colour, or its image at its alpha. */
@Composable
private fun StatusBand(appearance: StatusBarAppearance) {
    val context = LocalContext.current
    // Decoded once per imagePath; any failure in opening or decoding the asset yields null, and
    // the band then shows only its colour, if it has one.
    val image = remember(appearance.imagePath) {
        appearance.imagePath?.let { path ->
            runCatching { context.assets.open(path).use(BitmapFactory::decodeStream).asImageBitmap() }.getOrNull()
        }
    }
    // With no band colour the Box gets no background modifier, so only the image, or nothing,
    // shows.
    val band = appearance.bandColor?.let { Modifier.background(Color(it)) } ?: Modifier
    // The height follows the status bar inset, so the band covers exactly the area behind the bar.
    Box(Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars).then(band)) {
        if (image != null) {
            // Crop fills the whole band at the image's aspect ratio, cutting off what overflows,
            // and imageAlpha sets how opaque it is drawn.
            Image(image, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop, alpha = appearance.imageAlpha)
        }
    }
}

/** A small card of [items]; picking one closes the menu and runs the item's action. */
@Composable
private fun BubbleMenu(items: List<BubbleMenuItem>, onPick: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(16.dp), shadowElevation = 8.dp, tonalElevation = 2.dp) {
            Column(Modifier.padding(vertical = 8.dp)) {
                // One row per item, in list order; a tap closes the menu first and then runs the
                // item's action.
                items.forEach { item ->
                    Row(
                        Modifier.clickable { onPick(); item.onClick() }.padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(item.icon, contentDescription = null, tint = item.color)
                        Spacer(Modifier.width(12.dp))
                        Text(item.label)
                    }
                }
            }
        }
    }
}

/** Lets the shell's content reach behind the status bar, where [StatusBand] shows through it. */
@Suppress("DEPRECATION")
private fun drawBehindStatusBar(window: Window) {
    // API 30 and later use setDecorFitsSystemWindows; older releases use the deprecated
    // systemUiVisibility flags, which the Suppress annotation covers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(false)
    } else {
        // The flags are ORed in, so any visibility flags already set on the decor view stay.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}
