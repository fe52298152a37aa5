// Stand-in for androidx.webkit.ScriptHandler: removes a registered document-start script.
package androidx.webkit

interface ScriptHandler {
    fun remove()
}
