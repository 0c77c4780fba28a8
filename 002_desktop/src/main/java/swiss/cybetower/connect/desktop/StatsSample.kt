package swiss.cybetower.connect.desktop

/** One sample of a tunnel's rx/tx rates and its last handshake time in millis. */
data class StatsSample(val atMillis: Long, val rxRate: Long, val txRate: Long, val lastHandshakeMillis: Long)
