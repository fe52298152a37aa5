/*
 * Encrypts asset bytes under one shared SecretKey and prefixes each result with a header holding
 * the asset path. encryptAsset is the in-memory path: the text, JSON and batch helpers all lead
 * into it, and it passes the path bytes to CipherHelper as aad. encryptStream writes the path
 * header plus a fresh IV straight to an OutputStream, then streams the ciphertext after it.
 */
package unnamed

import java.io.InputStream
import java.io.OutputStream
import javax.crypto.SecretKey

class AssetEncryptor(private val secretKey: SecretKey) {

    companion object {
        private const val TAG = "AssetEncryptor"
        /**
         * Default chunk size for encryptStream: 64 KiB, which is 65536 bytes.
         */
        private const val COPY_BUFFER_SIZE = 64 * 1024
        /**
         * Limit on the path's UTF-8 byte length, checked only in encryptStream: a 1024-byte path
         * passes and a 1025-byte path throws.
         */
        private const val MAX_ASSET_PATH_LENGTH = 1024
    }

    /**
     * [pathLen(4B)][assetPath][加密数据]
     */
    private fun prependPathHeader(encryptedData: ByteArray, assetPath: String): ByteArray {
        val pathBytes = assetPath.toByteArray(Charsets.UTF_8)
        val pathLen = pathBytes.size
        // The header is 4 bytes of big-endian length plus the UTF-8 path bytes. For "a/b.png" (7
        // bytes) it is 11 bytes long and starts 00 00 00 07.
        val header = ByteArray(4 + pathLen)
        header[0] = ((pathLen shr 24) and 0xFF).toByte()
        header[1] = ((pathLen shr 16) and 0xFF).toByte()
        header[2] = ((pathLen shr 8) and 0xFF).toByte()
        header[3] = (pathLen and 0xFF).toByte()
        System.arraycopy(pathBytes, 0, header, 4, pathLen)
        val result = ByteArray(header.size + encryptedData.size)
        System.arraycopy(header, 0, result, 0, header.size)
        System.arraycopy(encryptedData, 0, result, header.size, encryptedData.size)
        return result
    }

    fun encryptAsset(data: ByteArray, assetPath: String): ByteArray {
        AppLogger.d(TAG, "加密资源: $assetPath")
        return try {
            val pathBytes = assetPath.toByteArray(Charsets.UTF_8)
            val encrypted = CipherHelper.encrypt(
                data = data,
                secretKey = secretKey,
                aad = pathBytes
            )
            val result = prependPathHeader(encrypted, assetPath)
            AppLogger.d(TAG, "加密完成: $assetPath")
            result
        } catch (e: Exception) {
            AppLogger.e(TAG, "加密资源失败: $assetPath", e)
            // Any failure is logged and rethrown as an EncryptionException that wraps the original
            // cause and names the path.
            throw EncryptionException(String.format(Strings.encryptAssetFailedFormat, assetPath), e)
        }
    }

    fun encryptAll(assets: Map<String, ByteArray>): Map<String, ByteArray> {
        AppLogger.d(TAG, "批量加密 ${assets.size} 个资源")
        // Keys are kept as they are. If any asset fails, the exception escapes mapValues and no
        // partial map is returned.
        return assets.mapValues { (path, data) ->
            encryptAsset(data, path)
        }
    }

    fun encryptText(text: String, assetPath: String): ByteArray =
        encryptAsset(text.toByteArray(Charsets.UTF_8), assetPath)

    fun encryptJson(json: String, assetPath: String): ByteArray =
        encryptText(json, assetPath)

    /**
     * [pathLenHeader][assetPath][IV][流式加密密文]
     */
    fun encryptStream(
        input: InputStream,
        assetPath: String,
        output: OutputStream,
        bufferSize: Int = COPY_BUFFER_SIZE
    ): Long {
        val pathBytes = assetPath.toByteArray(Charsets.UTF_8)
        if (pathBytes.size > MAX_ASSET_PATH_LENGTH) {
            throw EncryptionException("资源路径过长: ${pathBytes.size}")
        }

        // A new IV is made for each call and stored in the header right after the path, so it sits
        // beside the ciphertext.
        val iv = CipherHelper.generateIv()
        val cipher = CipherHelper.createEncryptCipher(secretKey, iv, pathBytes)

        val header = ByteArray(4 + pathBytes.size + iv.size)
        val pathLen = pathBytes.size
        header[0] = ((pathLen shr 24) and 0xFF).toByte()
        header[1] = ((pathLen shr 16) and 0xFF).toByte()
        header[2] = ((pathLen shr 8) and 0xFF).toByte()
        header[3] = (pathLen and 0xFF).toByte()
        System.arraycopy(pathBytes, 0, header, 4, pathBytes.size)
        System.arraycopy(iv, 0, header, 4 + pathBytes.size, iv.size)
        // The whole [length][path][IV] header reaches output before CipherHelper.encryptStream
        // writes anything.
        output.write(header)

        val encryptedBytes = CipherHelper.encryptStream(
            input, cipher, output, bufferSize
        )

        // The total counts the header bytes plus the count that CipherHelper.encryptStream
        // returned.
        val totalWritten = header.size.toLong() + encryptedBytes
        AppLogger.d(TAG, "流式加密完成: $assetPath (${totalWritten} bytes)")
        return totalWritten
    }
}
