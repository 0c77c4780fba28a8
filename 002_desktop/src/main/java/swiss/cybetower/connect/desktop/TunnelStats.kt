package swiss.cybetower.connect.desktop

/**
 * Live counters for a tunnel.
 */
data class TunnelStats(
    val connectedSinceMillis: Long,
    val rxBytes: Long,
    val txBytes: Long,
    val rxRate: Long,
    val txRate: Long,
    val lastHandshakeMillis: Long,
) {
    /** When this sample was taken. */
    var sampledAt: Long = 0L
}
