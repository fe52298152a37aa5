/*
 * Holds a user-added CA certificate record. addedAt defaults to the creation time in epoch
 * milliseconds.
 */
package unnamed

data class CustomCaCertificate(
    val id: String,
    val displayName: String,
    val filePath: String,
    val sha256: String,          // 证书 SHA-256 指纹
    val addedAt: Long = System.currentTimeMillis()
)
