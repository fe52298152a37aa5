// Stand-in for androidx.webkit.JavaScriptReplyProxy: posts a message back to the page's listener object.
package androidx.webkit

abstract class JavaScriptReplyProxy {
    abstract fun postMessage(message: String)
}
