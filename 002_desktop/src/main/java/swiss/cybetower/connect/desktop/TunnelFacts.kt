package swiss.cybetower.connect.desktop

/** Interface and peer facts for a tunnel. */
data class TunnelFacts(
    val addresses: List<String>,
    val dns: List<String>,
    val mtu: Int?,
    val peers: List<PeerFacts>,
)
