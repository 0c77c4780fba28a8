package swiss.cybetower.connect.core.store

/**
 * Seals/opens the per-tunnel config identified by [name]. Suspend, because an implementation
 * may need to wait for user authentication.
 */
interface ConfigCipher {
    suspend fun seal(name: String, plaintext: ByteArray): ByteArray
    /**
     * The name must be the same one that was passed to seal for this blob.
     */
    suspend fun open(name: String, blob: ByteArray): ByteArray
}
