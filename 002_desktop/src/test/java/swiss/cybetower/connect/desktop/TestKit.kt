package swiss.cybetower.connect.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import swiss.cybetower.connect.core.store.EventLog
import swiss.cybetower.connect.core.store.SessionLog
import swiss.cybetower.connect.core.store.TunnelStore
import swiss.cybetower.connect.desktop.ui.DesktopSettings

/**
 * 32 random bytes, base64-encoded, in the form WireGuard keys take.
 */
fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

fun conf(allowed: String = "10.0.0.0/24") = """
[Interface]
PrivateKey = ${key()}
Address = 10.0.0.2/32
DNS = 10.0.0.1

[Peer]
PublicKey = ${key()}
AllowedIPs = $allowed
Endpoint = vpn.example.org:51820
""".trimIndent()

/**
 * The values are positional: language "en", theme 0, text scale 1, protectNew, a 300-second
 * timeout and 0 retention days.
 */
internal fun settings(protectNew: Boolean = false) = mutableStateOf(DesktopSettings("en", 0, 1f, protectNew, 300, 0))

/** The manager as `main` builds it, on a temporary data folder, with [backend]. */
internal fun manager(backend: TunnelBackend = FakeBackend(), dir: File = Files.createTempDirectory("app").toFile()) =
    DesktopTunnelManager(
        backend,
        TunnelStore(File(dir, "tunnels"), DesktopCipherProvider(dir, useKeyring = false)),
        SessionLog(File(dir, "sessions")),
        EventLog(File(dir, "events")),
        authTimeout = { 300 },
    )

/**
 * Binding port 0 lets the OS pick a port; the socket is closed and only the number is returned.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Starts a stand-in from stubs/ and waits until [ready] holds; stop it with destroy(). */
fun stub(script: String, vararg args: String, ready: () -> Boolean): Process {
    val p = ProcessBuilder(listOf("python3", "../stubs/$script") + args).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    // The readiness check runs up to 100 times, 100 ms apart, so about ten seconds in all.
    repeat(100) { if (ready()) return p; Thread.sleep(100) }
    // A stub that never became ready is stopped before the test fails.
    p.destroy()
    error("$script did not start")
}

/**
 * Counts as listening when a TCP connect to localhost succeeds.
 */
fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
