package swiss.cybetower.connect.core.backup

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Sealed-file format. A self-contained, versioned blob:
 *
 *   magic(4) | version(1) | memKiB(4) | iterations(4) | parallelism(1)
 *   | salt(16) | nonce(12) | AES/GCM ciphertext+tag(16)
 *
 * The Argon2id key-derivation parameters are stored in the header, and [open]
 * derives the key with the parameters read back from it.
 * The whole header is authenticated as AAD.
 */
object BackupCodec {
    private val MAGIC = "CTB1".encodeToByteArray()
    private const val VERSION = 1

    // Argon2id defaults for new backups: 64 MiB / 3 it / p=4.
    private const val MEM_KIB = 65_536
    private const val ITERATIONS = 3
    private const val PARALLELISM = 4

    private const val SALT_LEN = 16
    private const val NONCE_LEN = 12
    private const val TAG_BITS = 128
    // magic(4) + version(1) + memKiB(4) + iterations(4) + parallelism(1) + salt + nonce
    private const val HEADER_LEN = 4 + 1 + 4 + 4 + 1 + SALT_LEN + NONCE_LEN // 42
    const val MIN_PASSWORD = 12

    fun seal(password: CharArray, payload: ByteArray, rnd: SecureRandom = SecureRandom()): ByteArray {
        // The length is counted in chars, so 12 chars are accepted whatever their content.
        require(password.size >= MIN_PASSWORD) { "Password too short" }
        val salt = ByteArray(SALT_LEN).also(rnd::nextBytes)
        val nonce = ByteArray(NONCE_LEN).also(rnd::nextBytes)
        val header = ByteBuffer.allocate(HEADER_LEN)
            .put(MAGIC).put(VERSION.toByte())
            .putInt(MEM_KIB).putInt(ITERATIONS).put(PARALLELISM.toByte())
            .put(salt).put(nonce).array()
        val key = derive(password, salt, MEM_KIB, ITERATIONS, PARALLELISM)
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            c.updateAAD(header)
            header + c.doFinal(payload)
        } finally {
            key.fill(0) // best-effort scrub of the derived key
        }
    }

    fun open(password: CharArray, blob: ByteArray): ByteArray {
        // The minimum is a 42-byte header plus a 16-byte tag, which is an empty payload. The
        // length is checked before the magic so that copyOfRange cannot run past a short blob.
        if (blob.size < HEADER_LEN + TAG_BITS / 8 || !blob.copyOfRange(0, 4).contentEquals(MAGIC)) {
            throw GeneralSecurityException("Not a CYBETOWER Connect backup")
        }
        // The offset and length of 38 cover version through nonce after the 4-byte magic, so the
        // reads below stay inside the 42-byte header.
        val b = ByteBuffer.wrap(blob, 4, 38)
        val version = b.get().toInt()
        if (version != VERSION) {
            throw GeneralSecurityException("Unsupported backup version $version")
        }
        val mem = b.getInt()
        val iter = b.getInt()
        // The parallelism byte is signed, so values above 127 come back negative and are rejected
        // by the range check.
        val par = b.get().toInt()
        // Guard against a corrupted/malicious header requesting absurd KDF cost (DoS).
        if (!(mem in 8 * 1024..1_048_576 && iter in 1..10 && par in 1..8)) {
            throw GeneralSecurityException("Unreasonable KDF parameters")
        }
        // These reads continue from the buffer position, so the order must match the layout
        // written by seal.
        val salt = ByteArray(SALT_LEN).also(b::get)
        val nonce = ByteArray(NONCE_LEN).also(b::get)
        val key = derive(password, salt, mem, iter, par)
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            // The AAD is the header exactly as stored, so changing any KDF parameter, salt or
            // nonce makes doFinal fail with an AEADBadTagException instead of silently deriving a
            // different key.
            c.updateAAD(blob, 0, HEADER_LEN)
            c.doFinal(blob, HEADER_LEN, blob.size - HEADER_LEN)
        } finally {
            key.fill(0)
        }
    }

    // Argon2id (v1.3) derivation of a 256-bit AES key.
    private fun derive(password: CharArray, salt: ByteArray, memKiB: Int, iterations: Int, parallelism: Int): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withMemoryAsKB(memKiB)
            .withIterations(iterations)
            .withParallelism(parallelism)
            .build()
        val out = ByteArray(32)
        Argon2BytesGenerator().apply { init(params) }.generateBytes(password, out)
        return out
    }
}
