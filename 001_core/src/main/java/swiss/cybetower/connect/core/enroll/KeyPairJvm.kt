/*
 * Builds an X25519 keypair as a Base64 pair (private first, public second). The public half comes
 * from a key agreement between the private scalar and the base point. generate draws the scalar,
 * hands it to publicFromPrivate, then zeroes its own buffer.
 */
package swiss.cybetower.connect.core.enroll

import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.KeyAgreement
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * JVM implementation of the X25519 keypair using the built-in XDH provider
 * (Java 11+). Public key = X25519.scalarMult(private, basepoint u=9), done via
 * KeyAgreement.
 */
object KeyPairJvm {
    @OptIn(ExperimentalEncodingApi::class)
    fun generate(): Pair<String, String> {
        val raw = ByteArray(32).also(SecureRandom()::nextBytes)
        return try {
            // The finally block wipes the raw scalar even when derivation throws.
            Base64.encode(raw) to Base64.encode(publicFromPrivate(raw))
        } finally {
            raw.fill(0)
        }
    }

    fun publicFromPrivate(raw: ByteArray): ByteArray {
        val kf = KeyFactory.getInstance("XDH")
        // copyOf gives the key spec its own array, separate from the caller's buffer that generate
        // later zeroes.
        val privateKey = kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, raw.copyOf()))
        val otherPublic = kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)))
        val ka = KeyAgreement.getInstance("XDH")
        return ka.run {
            init(privateKey)
            // The agreement is complete after this single phase, so generateSecret returns the
            // product with the base point, which is the public key bytes.
            doPhase(otherPublic, true)
            generateSecret()
        }
    }
}
