package swiss.cybetower.connect.core.enroll

/**
 * A failure from the enrollment API that the UI can map to a specific, actionable
 * message.
 */
class EnrollException(
    val kind: Kind,
    message: String,
    val detail: String? = null,
) : Exception(message) {
    /**
     * Kinds carry no payload; any server text goes in detail, which may be null.
     */
    enum class Kind {
        AUTH,
        SESSION,
        OTP_REQUIRED,
        MFA_UNSUPPORTED,
        TOKEN_USED,
        TOKEN_INVALID,
        KEY_REFUSED,
        PEER_NOT_FOUND,
        PEER_REFUSED,
        NETWORK,
        TIMEOUT,
        SERVER,
        BAD_RESPONSE,
    }
}
