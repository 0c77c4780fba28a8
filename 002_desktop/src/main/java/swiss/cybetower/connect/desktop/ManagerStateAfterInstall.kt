/*
 * Reads the manager's state from the backend; reloadManagerState calls it after installing.
 */
package swiss.cybetower.connect.desktop

internal fun managerStateAfterInstall(backend: TunnelBackend): ManagerState = backend.managerState()
