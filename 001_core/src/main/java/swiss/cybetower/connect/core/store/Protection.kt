package swiss.cybetower.connect.core.store

/**
 * Protection level for a saved tunnel's `.conf`: whether it is protected by user authentication,
 * and the authentication timeout in seconds.
 */
data class Protection(
    val protected: Boolean,
    val authTimeoutSeconds: Int = 0,
)
