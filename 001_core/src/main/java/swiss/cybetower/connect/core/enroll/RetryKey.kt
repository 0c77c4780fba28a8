package swiss.cybetower.connect.core.enroll

/**
 * Idempotency bookkeeping for one enrol/retry action: the key belongs to a single
 * target and is reused only while that target is unchanged. [clear] lets the
 * "start over" path guarantee the next submit mints a fresh key.
 */
class RetryKey<K>(private val generate: () -> K) {
    private var target: String? = null
    private var key: K? = null

    fun forTarget(t: String): K {
        // A held key is reused only for an equal target; any other target replaces both key and
        // target.
        key?.let { if (t == target) return it }
        return generate().also { target = t; key = it }
    }

    /** True while a key is held for [t]. */
    fun holds(t: String): Boolean = key != null && t == target

    /**
     * After clear, holds() is false for every target and the next forTarget always calls generate.
     */
    fun clear() { target = null; key = null }
}
