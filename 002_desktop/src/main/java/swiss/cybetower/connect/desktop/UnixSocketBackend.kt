/*
 * Drives a tunnel manager over a unix domain socket: each operation opens a fresh connection,
 * sends one JSON object with an "op" field and reads back one newline-terminated JSON reply. call
 * returns null when the socket file is absent or I/O fails, and callers treat that null as the
 * manager being unreachable. The installed and install lambdas supplied by the linux and macos
 * factories decide availability and how the manager gets started, after which installManager polls
 * ping until the socket answers. up keeps any warning from the reply, and takeWarning hands it out
 * once.
 */
package swiss.cybetower.connect.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import swiss.cybetower.connect.core.WgConfig

/**
 * Linux + macOS share the same JSON-over-unix-socket protocol; only the socket path and
 * how we get the manager installed/running differ (systemd vs launchd).
 */
class UnixSocketBackend(
    private val socket: File,
    private val installed: () -> Boolean,
    private val install: () -> Unit,
) : TunnelBackend {
    private val json = Json { ignoreUnknownKeys = true }
    @Volatile private var warning: String? = null

    /**
     * An existing socket file counts as available even when the installed check reports false.
     */
    override fun available(): Boolean = socket.exists() || installed()

    override fun managerState(): ManagerState =
        if (call(buildJsonObject { put("op", "ping") }) != null) ManagerState.RUNNING else ManagerState.MISSING

    override fun installManager() {
        install()
        // Poll until the socket answers or the attempts run out.
        repeat(30) {
            if (call(buildJsonObject { put("op", "ping") }) != null) return
            Thread.sleep(500)
        }
        error("manager service did not start")
    }

    override fun running(): Set<String> {
        val r = call(buildJsonObject { put("op", "list") }) ?: return emptySet()
        // A reply whose ok is not "true" is treated the same as no reply at all.
        if (!r.ok) return emptySet()
        return r["running"]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet()
    }

    override fun up(name: String, config: WgConfig) {
        val req = buildJsonObject {
            put("op", "up"); put("name", name); put("config", config.toWgQuickString())
        }
        // Only one install-and-retry happens per call; if the second attempt also gets no reply,
        // service_missing is raised.
        val r = call(req) ?: run {
            // Manager not answering: install it once, then retry.
            installManager()
            call(req) ?: error(Strings.t("service_missing"))
        }
        if (!r.ok) error(r.error)
        // A missing or blank warning still overwrites the field with null, so an older unread
        // warning is dropped.
        warning = r["warning"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    }

    override fun down(name: String) {
        val r = call(buildJsonObject { put("op", "down"); put("name", name) })
            ?: error(Strings.t("service_missing"))
        if (!r.ok) error(r.error)
    }

    override fun stats(name: String): BackendStats? {
        val r = call(buildJsonObject { put("op", "stats"); put("name", name) }) ?: return null
        if (!r.ok) return null
        return BackendStats(
            r["rx"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
            r["tx"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
            r["handshake"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
        )
    }

    /**
     * also returns the old value before the field is cleared, so each warning is delivered at most
     * once.
     */
    override fun takeWarning(): String? = warning.also { warning = null }

    private val JsonObject.ok: Boolean
        get() = this["ok"]?.jsonPrimitive?.content == "true"

    private val JsonObject.error: String
        get() = this["error"]?.jsonPrimitive?.content ?: "error"

    /** One newline-framed request/response; null when the socket is missing or on any I/O failure. */
    private fun call(req: JsonObject): JsonObject? {
        if (!socket.exists()) return null
        return try {
            SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
                ch.connect(UnixDomainSocketAddress.of(socket.toPath()))
                val out = ByteBuffer.wrap((req.toString() + "\n").toByteArray())
                while (out.hasRemaining()) ch.write(out)
                val line = ByteArrayOutputStream()
                val buf = ByteBuffer.allocate(4096)
                // Reads in 4096-byte chunks until a newline byte; with a reply like {"ok":true}\n
                // the loop stops at the newline and any later bytes are ignored, while a read of
                // zero or end of stream also ends the loop.
                outer@ while (ch.read(buf) > 0) {
                    buf.flip()
                    while (buf.hasRemaining()) {
                        val b = buf.get()
                        if (b == '\n'.code.toByte()) break@outer
                        line.write(b.toInt())
                    }
                    buf.clear()
                }
                // A malformed line or a non-object reply throws a parsing exception that is not an
                // IOException, so it propagates rather than becoming null.
                json.parseToJsonElement(line.toString(Charsets.UTF_8)).jsonObject
            }
        } catch (e: IOException) {
            null
        }
    }

    companion object {
        /**
         * stderr is merged into stdout, and the whole output is read before waiting, so the
         * timeout only applies once the output stream has closed.
         */
        private fun sh(vararg cmd: String, timeoutSeconds: Long = 120L): String {
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            val finished = p.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            if (!finished || p.exitValue() != 0) {
                // On a timeout or non-zero exit, the last output line becomes the error message.
                error(out.trim().lines().lastOrNull() ?: "${cmd[0]} failed")
            }
            return out
        }

        fun linux(): UnixSocketBackend {
            val unit = File("/usr/lib/systemd/system/cybetower-connect-manager.service")
            return UnixSocketBackend(
                File("/run/cybetower-connect/manager.sock"),
                installed = { unit.exists() },
                install = {
                    // Enables and starts the service through polkit.
                    if (!unit.exists()) error("cybetower-connect-manager.service is not installed (reinstall the package)")
                    sh("pkexec", "systemctl", "enable", "--now", "cybetower-connect-manager.service")
                },
            )
        }

        fun macos(appDir: File): UnixSocketBackend {
            // Without the launchd plist, the bundled install-daemon.sh is run instead.
            val script = File(appDir, "Resources/install-daemon.sh")
            val plist = File("/Library/LaunchDaemons/swiss.cybetower.connect.daemon.plist")
            return UnixSocketBackend(
                File("/var/run/cybetower-connect/manager.sock"),
                installed = { plist.exists() || script.exists() },
                install = {
                    if (plist.exists()) {
                        // If bootstrap exits non-zero, the shell falls through to kickstart -k,
                        // which restarts the service.
                        sh(
                            "osascript", "-e",
                            "do shell script \"launchctl bootstrap system /Library/LaunchDaemons/swiss.cybetower.connect.daemon.plist " +
                                "|| launchctl kickstart -k system/swiss.cybetower.connect.daemon\" with administrator privileges",
                        )
                    } else if (script.exists()) {
                        // The path goes in as an argument and is quoted for the shell by AppleScript.
                        sh(
                            "osascript", "-e", "on run argv",
                            "-e", "do shell script \"/bin/sh \" & quoted form of item 1 of argv with administrator privileges",
                            "-e", "end run", script.path,
                        )
                    } else {
                        error("install-daemon.sh not found next to the app")
                    }
                },
            )
        }
    }
}
