package swiss.cybetower.connect.desktop

/** Manager-Status vom Backend. */
internal fun managerStateFromBackend(backend: TunnelBackend): ManagerState = backend.managerState()
