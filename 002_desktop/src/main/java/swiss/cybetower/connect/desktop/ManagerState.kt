package swiss.cybetower.connect.desktop

/**
 * State of a backend's service manager. `NOT_APPLICABLE` where the backend has no
 * manager to install; otherwise `MISSING` or `RUNNING`.
 */
enum class ManagerState { NOT_APPLICABLE, MISSING, RUNNING }
