package swiss.cybetower.connect.desktop

/** One tunnel entry with its name, state and flags. */
data class TunnelItem(
    val name: String,
    val state: TunnelState,
    val fullTunnel: Boolean,
    val protected: Boolean,
)
