package swiss.cybetower.connect.core.enroll

/**
 * Pure model of the "waiting for activation" countdown shown after a tunnel is
 * created. The caller observes the tunnel's last handshake and asks this object
 * for its state and the seconds remaining; all clock values are passed in.
 * The activation budget is 90 seconds.
 */
object Activation {

    /**
     * Order of checks in state() fixes precedence: CONNECTED, then LATE, then WAITING.
     */
    enum class State {
        /** Still inside the budget and no handshake yet. */
        WAITING,

        /** A handshake was observed. */
        CONNECTED,

        /** The budget elapsed without a handshake. */
        LATE,
    }

    /**
     * @param startedAtMillis epoch milliseconds when the tunnel was created.
     * @param lastHandshakeMillis epoch milliseconds of the observed last handshake, or `0` if
     *   none yet.
     * @param now current epoch milliseconds.
     */
    fun state(startedAtMillis: Long, lastHandshakeMillis: Long, now: Long): State = when {
        // A handshake wins even after the 90-second budget, so a late handshake still reports
        // CONNECTED rather than LATE.
        lastHandshakeMillis > 0L -> State.CONNECTED
        // Strictly greater: at exactly 90 000 ms elapsed the state is still WAITING, while
        // remainingSeconds already returns 0.
        now - startedAtMillis > Enrollment.ACTIVATION_SECONDS * 1000L -> State.LATE
        else -> State.WAITING
    }

    /** Whole seconds left in the budget, never below zero. */
    fun remainingSeconds(startedAtMillis: Long, now: Long): Int =
        (Enrollment.ACTIVATION_SECONDS - ((now - startedAtMillis) / 1000).toInt()).coerceAtLeast(0)

    /** Progress through the budget as a fraction in `0f..1f`. */
    fun progress(startedAtMillis: Long, now: Long): Float =
        ((now - startedAtMillis) / (Enrollment.ACTIVATION_SECONDS * 1000f)).coerceIn(0f, 1f)
}
