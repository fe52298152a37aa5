package com.brimevo.core.webview

import android.content.Context
import android.webkit.WebView

/** The shell's WebView. */
open class WtaWebView(context: Context) : WebView(context)
