package unnamed

import android.view.View

/** The window's decor view, as the system-bar controllers reach it. */
class ViewHandle(val view: View)
