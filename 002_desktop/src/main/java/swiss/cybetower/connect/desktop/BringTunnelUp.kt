/*
 * Brings the named tunnel up by calling the manager's setUp with true.
 */
package swiss.cybetower.connect.desktop

internal suspend fun bringTunnelUp(
    manager: DesktopTunnelManager, name: String
) {
    manager.setUp(name, true)
}
