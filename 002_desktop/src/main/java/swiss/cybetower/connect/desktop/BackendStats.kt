package swiss.cybetower.connect.desktop

/** Transfer counters and last handshake time. */
data class BackendStats(val rxBytes: Long, val txBytes: Long, val lastHandshakeMillis: Long)
