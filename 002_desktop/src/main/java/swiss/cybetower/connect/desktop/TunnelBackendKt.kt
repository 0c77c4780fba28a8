@file:JvmName("TunnelBackendKt")

package swiss.cybetower.connect.desktop

import com.sun.jna.Platform

import java.io.File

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
