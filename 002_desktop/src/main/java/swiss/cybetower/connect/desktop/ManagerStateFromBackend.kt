package swiss.cybetower.connect.desktop

/** The manager's state, from the backend. */
internal fun managerStateFromBackend(backend: TunnelBackend): ManagerState = backend.managerState()
