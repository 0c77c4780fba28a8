package swiss.cybetower.connect.core.store

/* ---------- Session log (connection-duration history) ---------- */

data class Session(
    val startMillis: Long,
    val endMillis: Long,   // 0 = still open
    val rxBytes: Long,
    val txBytes: Long,
    val reason: String,
) {
    /**
     * An end time of zero marks a session still running, so no real session can end at epoch zero.
     */
    val open get() = endMillis == 0L
}
