package swiss.cybetower.connect.core.store

import java.security.GeneralSecurityException

/**
 * Signals that a user-authentication decrypt needed an authentication UI but none was available.
 */
class NoAuthorizerException : GeneralSecurityException("Authentication UI not available")
