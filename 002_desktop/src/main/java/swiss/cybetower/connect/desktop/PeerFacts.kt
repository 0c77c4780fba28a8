package swiss.cybetower.connect.desktop

/** Configured facts about one peer of a tunnel. */
data class PeerFacts(
    val publicKey: String,
    val endpoint: String?,
    val allowedIps: List<String>,
    val keepalive: Int?,
)
