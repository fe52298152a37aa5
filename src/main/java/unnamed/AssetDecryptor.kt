package unnamed

import android.content.Context
import java.security.MessageDigest
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The key of the app's encrypted assets: AES-256 from SHA-256 of "shell-assets:" and the package
 * name. The app takes it from its context; an exporter calls it with the package name it builds to
 * make AssetEncryptor's key: AssetEncryptor(assetKey("com.example.app")).
 */
fun assetKey(packageName: String): SecretKey =
    SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("shell-assets:$packageName".toByteArray(Charsets.UTF_8)), "AES")

/** Reads the assets that AssetEncryptor wrote: "path.enc" beside where "path" would be. */
class AssetDecryptor(private val context: Context) {
    private val key: SecretKey by lazy { assetKey(context.packageName) }

    /** True when "[path].enc" is among the assets. */
    fun isEncrypted(path: String): Boolean {
        val folder = path.substringBeforeLast('/', "")
        val name = path.substringAfterLast('/')
        return try {
            context.assets.list(folder)?.contains("$name.enc") == true
        } catch (e: Exception) {
            false
        }
    }

    /** Reads "[path].enc" and decrypts it (see [decrypt]). */
    fun decryptAsset(path: String): ByteArray =
        decrypt(path, context.assets.open("$path.enc").use { it.readBytes() })

    /**
     * Undoes AssetEncryptor, the bytes and the stream form alike: [pathLen(4B)][path][IV][ciphertext],
     * with the bytes of [path] as AAD, so a file read under another path fails.
     */
    internal fun decrypt(path: String, data: ByteArray): ByteArray {
        if (data.size < 4) throw EncryptionException("Encrypted asset too short: $path")
        val pathLen = ((data[0].toInt() and 0xFF) shl 24) or ((data[1].toInt() and 0xFF) shl 16) or
            ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        if (pathLen < 0 || 4 + pathLen > data.size) throw EncryptionException("Bad encrypted asset header: $path")
        return try {
            CipherHelper.decrypt(data.copyOfRange(4 + pathLen, data.size), key, path.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            throw EncryptionException("Failed to decrypt asset: $path", e)
        }
    }
}
