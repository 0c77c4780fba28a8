/*
 * Deletes the named tunnel through the manager.
 */
package swiss.cybetower.connect.desktop

internal suspend fun removeTunnel(
    manager: DesktopTunnelManager, name: String
) {
    manager.delete(name)
}
