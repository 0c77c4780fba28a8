package swiss.cybetower.connect.core

/**
 * Whether a running tunnel's server answers, judged by handshake age: silence over 3 minutes
 * while the network is up is the server's; before the first handshake the same 3 minutes are the
 * connecting grace.
 */
object Reachability {
    const val SILENT_AFTER_MILLIS = 180_000L

    enum class State { CONNECTING, ANSWERING, NEVER_ANSWERED, SILENT }

    fun state(online: Boolean, lastHandshakeMillis: Long, connectedSinceMillis: Long, now: Long): State = when {
        // A handshake within 180,000 ms, boundary included, means ANSWERING even while offline.
        lastHandshakeMillis > 0 && now - lastHandshakeMillis <= SILENT_AFTER_MILLIS -> State.ANSWERING
        // Without a network no answer can come, so nothing is blamed on the server.
        !online -> State.CONNECTING
        // A zero handshake time means none yet. A non-zero one that is too old means the server
        // has gone quiet.
        lastHandshakeMillis > 0 -> State.SILENT
        // Never answered: e.g. connected 60 s ago gives CONNECTING, and 181 s ago gives
        // NEVER_ANSWERED.
        now - connectedSinceMillis <= SILENT_AFTER_MILLIS -> State.CONNECTING
        else -> State.NEVER_ANSWERED
    }

    fun describe(state: State): String = when (state) {
        State.CONNECTING -> "reachability: connecting"
        State.ANSWERING -> "reachability: server answering"
        State.NEVER_ANSWERED -> "reachability: server never answered (UDP blocked?)"
        State.SILENT -> "reachability: server silent for over 3 min"
    }
}
