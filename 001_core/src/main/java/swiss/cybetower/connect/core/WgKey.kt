package swiss.cybetower.connect.core

import java.util.Base64

/** A 32-byte Curve25519 key as wg-quick writes it, in standard Base64. */
class WgKey private constructor(private val bytes: ByteArray) {

    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * Keys compare by content, so configs holding keys compare by value in tests and in renewals.
     */
    override fun equals(other: Any?): Boolean = other is WgKey && other.bytes.contentEquals(bytes)
    override fun hashCode(): Int = bytes.contentHashCode()
    /**
     * Same text as [toBase64].
     */
    override fun toString(): String = toBase64()

    companion object {
        /** The key, or null when [text] is not Base64 of exactly 32 bytes. */
        fun fromBase64(text: String): WgKey? =
            runCatching { Base64.getDecoder().decode(text.trim()) }.getOrNull()
                ?.takeIf { it.size == 32 }?.let(::WgKey)
    }
}
