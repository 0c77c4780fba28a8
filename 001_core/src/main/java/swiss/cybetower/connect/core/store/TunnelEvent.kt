package swiss.cybetower.connect.core.store

/**
 * A time-stamped system event for a tunnel. [type] is a short label; [durationMillis] carries a run length, when
 * known.
 */
data class TunnelEvent(
    val atMillis: Long,
    val type: String,
    val durationMillis: Long = 0,
)
