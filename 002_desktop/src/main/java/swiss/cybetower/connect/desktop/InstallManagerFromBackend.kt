/*
 * Asks the backend to install the manager; nothing is returned.
 */
package swiss.cybetower.connect.desktop

internal fun installManagerFromBackend(backend: TunnelBackend) {
    backend.installManager()
}
