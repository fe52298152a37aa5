package unnamed

import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Thrown when an asset cannot be encrypted or decrypted. */
class EncryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * AES-GCM with a random 12-byte IV and a 128-bit tag. Both forms write the IV before the
 * ciphertext: encrypt returns [IV][ciphertext+tag], and AssetEncryptor.encryptStream writes the IV
 * into its header before encryptStream's output, so one [decrypt] reads either.
 */
object CipherHelper {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val IV_SIZE = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    fun generateIv(): ByteArray = ByteArray(IV_SIZE).also(random::nextBytes)

    fun createEncryptCipher(secretKey: SecretKey, iv: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv))
            updateAAD(aad)
        }

    fun encrypt(data: ByteArray, secretKey: SecretKey, aad: ByteArray): ByteArray {
        val iv = generateIv()
        return iv + createEncryptCipher(secretKey, iv, aad).doFinal(data)
    }

    /** Encrypts [input] into [output] through [cipher]; returns the bytes written (ciphertext and tag). */
    fun encryptStream(input: InputStream, cipher: Cipher, output: OutputStream, bufferSize: Int): Long {
        val buffer = ByteArray(bufferSize)
        var written = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            cipher.update(buffer, 0, read)?.let { output.write(it); written += it.size }
        }
        val last = cipher.doFinal()
        output.write(last)
        return written + last.size
    }

    /** Undoes [encrypt] (and the stream form): [IV][ciphertext+tag] with the same [aad]. */
    fun decrypt(data: ByteArray, secretKey: SecretKey, aad: ByteArray): ByteArray {
        if (data.size < IV_SIZE) throw EncryptionException("Encrypted data too short")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE))
        cipher.updateAAD(aad)
        return cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
    }
}
