package swiss.cybetower.connect.core

/** One `[Peer]` section. */
data class WgPeer(
    val publicKey: WgKey,
    val presharedKey: WgKey? = null,
    val endpoint: String? = null,
    val allowedIps: List<String> = emptyList(),
    val persistentKeepalive: Int? = null,
)
