package swiss.cybetower.connect.desktop

/** Raw per-peer counters reported by a backend. */
data class PeerStats(
    val publicKey: String,
    val rxBytes: Long,
    val txBytes: Long,
    val lastHandshakeMillis: Long,
)
