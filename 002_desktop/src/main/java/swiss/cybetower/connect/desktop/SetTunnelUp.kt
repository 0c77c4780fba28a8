/*
 * Two overloads bring a tunnel up or down through the manager.
 */
package swiss.cybetower.connect.desktop

/**
 * Only the item's name reaches the manager.
 */
internal suspend fun setTunnelUp(manager: DesktopTunnelManager, tn: TunnelItem, up: Boolean) {
    manager.setUp(tn.name, up)
}

internal suspend fun setTunnelUp(
    manager: DesktopTunnelManager, name: String, up: Boolean
) {
    manager.setUp(name, up)
}
