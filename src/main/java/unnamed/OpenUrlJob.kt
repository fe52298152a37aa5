package unnamed

import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Opens a link for [NativeBridge] with an ACTION_VIEW intent once the URL has passed the URL checks.
 */
internal class OpenUrlJob(
    private val url: String,
    private val owner: NativeBridge
) {

    suspend fun run() {
        try {
          // An empty result means the URL was rejected.
          val safe = UrlPolicy.sanitize(url)
          if (safe.isEmpty()) {
            AppLogger.w("NativeBridge", "Blocked invalid or dangerous URL in openUrl: $url")
            Toast.makeText(owner.context, Strings.blockedMessage, Toast.LENGTH_SHORT).show()
            return
          }
          val safeLog = UrlPolicy.displayForm(safe)

          // The scheme is checked on the sanitized form, the same string the intent receives.
          if (!UrlPolicy.isSchemeAllowed(safe, owner.allowedSchemes())) {
            AppLogger.w("NativeBridge", "Blocked openUrl with disallowed scheme: $safeLog")
            Toast.makeText(owner.context, Strings.blockedMessage, Toast.LENGTH_SHORT).show()
            return
          }

          // Only the sanitized URL is handed to the intent, never `url` as given.
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(safe)).apply {
            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          owner.context.startActivity(intent)
        } catch (e: Exception) {
          AppLogger.e("NativeBridge", "Failed to open link", e)
          Toast.makeText(owner.context, Strings.blockedMessage, Toast.LENGTH_SHORT).show()
        }
    }

}
