package swiss.cybetower.connect.desktop

/**
 * Passing false takes the named tunnel down; true brings it up.
 */
internal suspend fun setTunnelUp(
    manager: DesktopTunnelManager, name: String, up: Boolean
) {
    manager.setUp(name, up)
}
