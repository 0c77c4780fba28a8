package swiss.cybetower.connect.core.store

/**
 * Hands out the right [ConfigCipher] for a given need. The app module implements this.
 *
 *   - [device] — device-bound cipher with **no authentication**.
 *   - [auth] — user-authentication-bound cipher, valid for [timeoutSeconds] after the last auth.
 */
interface CipherProvider {
    fun device(): ConfigCipher
    /**
     * The timeout applies from the last user authentication, not from when the cipher is created.
     */
    fun auth(timeoutSeconds: Int): ConfigCipher
}
