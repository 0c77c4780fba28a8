/*
 * Shared test helpers: random Base64 keys, a valid wg-quick config template, and a CipherProvider
 * that seals with AES-GCM under an in-memory key, so store tests run without device key storage.
 */
package swiss.cybetower.connect.core

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import swiss.cybetower.connect.core.store.CipherProvider
import swiss.cybetower.connect.core.store.ConfigCipher

/** A fresh Base64 key as wg-quick writes it. */
fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

fun conf(
    privateKey: String = key(),
    peerKey: String = key(),
    allowed: String = "10.0.0.0/24",
    extraTop: String = "",
) = """
$extraTop[Interface]
PrivateKey = $privateKey
Address = 10.0.0.2/32
DNS = 10.0.0.1, corp.example
MTU = 1420

[Peer]
PublicKey = $peerKey
AllowedIPs = $allowed
Endpoint = vpn.example.org:51820
PersistentKeepalive = 25
""".trimIndent()

/** AES-GCM under one random key with the name as associated data, like the desktop's cipher. */
class TestCiphers : CipherProvider {
    // Each instance has its own random key, so a blob sealed by one TestCiphers opens only with
    // that same instance.
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
    private val cipher = object : ConfigCipher {
        override suspend fun seal(name: String, plaintext: ByteArray): ByteArray {
            // A fresh 12-byte IV is put in front of the ciphertext, and open splits the blob at
            // byte 12 again.
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            return iv + run(Cipher.ENCRYPT_MODE, iv, name, plaintext)
        }

        override suspend fun open(name: String, blob: ByteArray): ByteArray =
            run(Cipher.DECRYPT_MODE, blob.copyOf(12), name, blob.copyOfRange(12, blob.size))

        private fun run(mode: Int, iv: ByteArray, name: String, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(mode, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, iv))
                // The name is bound as associated data, so opening a blob under another name fails
                // the tag check.
                updateAAD(name.encodeToByteArray())
            }.doFinal(data)
    }

    // The device and auth providers return the same cipher, so protection settings change nothing
    // here, and the timeout is ignored.
    override fun device() = cipher
    override fun auth(timeoutSeconds: Int) = cipher
}
