package swiss.cybetower.connect.desktop

/**
 * Only the tunnel's name is passed; the manager looks it up again.
 */
internal suspend fun setTunnelUp(manager: DesktopTunnelManager,tn: TunnelItem,up: Boolean) { manager.setUp(tn.name, up) }
