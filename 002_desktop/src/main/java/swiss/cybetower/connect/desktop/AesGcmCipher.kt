/*
 * Encrypts and decrypts named config blobs with AES-GCM, fetching the key on every call. seal puts
 * a fresh 12-byte IV in front of the ciphertext and tag, and open splits it off again. The name is
 * bound as associated data, so a blob opens only under the name it was sealed with.
 */
package swiss.cybetower.connect.desktop

import swiss.cybetower.connect.core.store.ConfigCipher

import java.security.GeneralSecurityException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Desktop [ConfigCipher] — AES/GCM with the key supplied by [key]. Blob layout:
 * 12-byte IV ∥ ciphertext∥tag; the name is bound as associated data.
 */
class AesGcmCipher(private val key: () -> ByteArray) : ConfigCipher {
    override suspend fun seal(name: String, plaintext: ByteArray): ByteArray {
        // A new random IV on every seal keeps GCM from reusing a nonce under the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(name.encodeToByteArray())
        return iv + c.doFinal(plaintext)
    }

    override suspend fun open(name: String, blob: ByteArray): ByteArray {
        // The minimum is a 12-byte IV plus a 16-byte tag, so a 27-byte blob is rejected here.
        if (blob.size < 12 + 16) throw GeneralSecurityException("Sealed config too short")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key(), "AES"),
            GCMParameterSpec(128, blob.copyOfRange(0, 12)),
        )
        c.updateAAD(name.encodeToByteArray())
        // Throws AEADBadTagException if the tag, key or name does not match.
        return c.doFinal(blob, 12, blob.size - 12)
    }
}
