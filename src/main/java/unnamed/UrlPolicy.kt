package unnamed

import java.net.URI

/** The URL checks of the bridge's openUrl. */
object UrlPolicy {
    private val dangerous = setOf("javascript", "vbscript", "data", "file", "content", "intent", "blob")

    /** The URL as a safe absolute URL, or "" when it is unparseable, relative or of a dangerous scheme. */
    fun sanitize(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() || it.isISOControl() }) return ""
        val uri = try { URI(trimmed) } catch (e: Exception) { return "" }
        val scheme = uri.scheme?.lowercase() ?: return ""
        if (scheme in dangerous) return ""
        if ((scheme == "http" || scheme == "https") && uri.host.isNullOrEmpty()) return ""
        return uri.toString()
    }

    /** For logs: no user info, query values replaced by "…", no fragment; opaque URLs keep only their scheme. */
    fun displayForm(url: String): String {
        val uri = try { URI(url) } catch (e: Exception) { return "<invalid>" }
        if (uri.isOpaque) return "${uri.scheme}:…"
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        val query = uri.rawQuery?.split('&')?.joinToString("&", prefix = "?") { it.substringBefore('=') + "=…" }.orEmpty()
        return "${uri.scheme}://${uri.host.orEmpty()}$port${uri.rawPath.orEmpty()}$query"
    }

    fun isSchemeAllowed(url: String, allowed: Set<String>): Boolean {
        val scheme = try { URI(url).scheme } catch (e: Exception) { null } ?: return false
        return scheme.lowercase() in allowed
    }
}
