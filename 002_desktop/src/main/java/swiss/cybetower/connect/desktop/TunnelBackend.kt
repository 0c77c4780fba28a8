package swiss.cybetower.connect.desktop

import com.sun.jna.Platform

import java.io.File
import swiss.cybetower.connect.core.WgConfig

/** The tunnel backend seam: brings tunnels up and down and reports their counters. */
interface TunnelBackend {
    /** Names currently up. */
    fun running(): Set<String>

    /** Bring [name] up from [config]. */
    fun up(name: String, config: WgConfig)

    /** Tear [name] down. */
    fun down(name: String)

    /** Counters for a running tunnel, or `null` if not running. */
    fun stats(name: String): BackendStats?

    /** Whether this backend can be used at all on this machine. */
    fun available(): Boolean

    /** Service-manager state; `NOT_APPLICABLE` by default. */
    fun managerState(): ManagerState = ManagerState.NOT_APPLICABLE

    /** Install the service manager. No-op by default. */
    fun installManager() {}

    /** Posture facts reported by the backend, or `null` if it has none. */
    fun posture(): Map<String, String>? = null

    /** A pending warning for the user, or `null` when there is nothing to warn about. */
    fun takeWarning(): String? = null
}

/**
 * Select the backend for this machine: the platform's real backend when it is
 * available, otherwise [FakeBackend].
 */
fun backendForThisMachine(appDir: File): TunnelBackend {
    // A platform backend counts only if available() is true on this machine; otherwise it is
    // dropped to null.
    val backend: TunnelBackend? = when {
        Platform.isWindows() -> WindowsBackend(appDir).takeIf { it.available() }
        Platform.isLinux() -> UnixSocketBackend.linux().takeIf { it.available() }
        Platform.isMac() -> UnixSocketBackend.macos(appDir).takeIf { it.available() }
        else -> null
    }
    // Unsupported platforms or unavailable backends fall back to FakeBackend, so a backend is
    // always returned.
    return backend ?: FakeBackend()
}
