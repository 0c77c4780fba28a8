package swiss.cybetower.connect.desktop

// Brings the tunnel down when it is up, and up when it is down.
internal suspend fun toggleTunnel(
    manager: DesktopTunnelManager,
    tunnel: TunnelItem,
    isUp: Boolean,
) = manager.setUp(tunnel.name, !isUp)
