package swiss.cybetower.connect.core.store

/**
 * Per-tunnel settings: its [Protection] and whether it is a full tunnel.
 */
data class TunnelMeta(
    val protection: Protection,
    val fullTunnel: Boolean,
)
