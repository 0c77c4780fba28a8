/*
 * Manages WireGuard tunnels on Windows by sending one-line JSON requests to a manager service over
 * a named pipe and reading back one JSON line. Each operation first goes through call. When call
 * yields null because no pipe exists, or the reply is a "not authorized" error, up and down fall
 * back to launching the helper executable elevated through ShellExecuteEx and checking its exit
 * code. Tunnel configs are written to disk for the handoff and zeroed before deletion. Traffic
 * counters come from per-tunnel text files in a shared stats folder, not from the pipe.
 */
package swiss.cybetower.connect.desktop

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import java.io.File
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
 * Windows backend. Requests go to the manager service over a named pipe. Without
 * a usable manager, "up" writes the wg-quick config and runs `ctconnect-svc handoff`
 * elevated, and "down" runs `ctconnect-svc uninstall` elevated.
 */
class WindowsBackend(private val appDir: File) : TunnelBackend {
    override fun available() =
        Platform.isWindows() && helper.exists() && File(appDir, "wireguard.dll").exists()

    override fun managerState(): ManagerState {
        if (!available()) return ManagerState.NOT_APPLICABLE
        // Any parsed reply counts as RUNNING, whatever its "ok" field says.
        return if (call(buildJsonObject { put("op", "ping") }) != null) ManagerState.RUNNING
        else ManagerState.MISSING
    }

    override fun posture(): Map<String, String>? = runCatching {
        if (!available()) return null
        val r = call(buildJsonObject { put("op", "posture") }) ?: return null
        if (r["ok"]?.jsonPrimitive?.content != "true") return null
        // The map always holds both keys, using "unknown" for any value the manager left out.
        listOf("bitlocker", "secure_boot").associateWith {
            r[it]?.jsonPrimitive?.content ?: "unknown"
        }
    }.getOrNull()

    override fun installManager() {
        elevated("manager-install")
        // Polls up to 30 times at 500 ms intervals, so the service gets about 15 seconds to open
        // its pipe before this throws.
        repeat(30) {
            if (call(buildJsonObject { put("op", "ping") }) != null) return
            Thread.sleep(500)
        }
        error("manager service did not start")
    }

    private val helper = File(appDir, "ctconnect-svc.exe")
    private val programData = File(
        System.getenv("ProgramData") ?: "C:\\ProgramData", "Example VPN")
    private val confDir = File(programData, "tunnels")
    private val statsDir = File(programData, "stats")
    private val pipe = """\\.\pipe\ExampleVPN"""
    private val json = Json { ignoreUnknownKeys = true }

    override fun running(): Set<String> {
        if (!available()) return emptySet()
        val r = call(buildJsonObject { put("op", "list") })
        if (r != null) {
            if (r["ok"]?.jsonPrimitive?.content == "true") {
                return r["running"]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet()
                    ?: emptySet()
            }
        }
        // Fall back to asking the helper directly.
        val p = ProcessBuilder(helper.path, "running").redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // readText already blocks until the helper closes its output, so this only bounds the wait
        // for its exit afterwards.
        p.waitFor(10, TimeUnit.SECONDS)
        // Each non-blank line that does not start with "error" is taken as a running tunnel name.
        return out.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("error") }.toSet()
    }

    override fun up(name: String, config: WgConfig) {
        val req = buildJsonObject {
            put("op", "up"); put("name", name); put("config", config.toWgQuickString())
        }
        // With no manager, one install is attempted and the request is sent once more. Install
        // failures are swallowed so that the handoff can still run.
        val r = call(req) ?: run {
            runCatching { installManager() }
            call(req)
        }
        // A null reply after the retry means the handoff path is used; among manager errors, only
        // "not authorized" takes it too.
        if (r == null) handoffUp(name, config)
        else if (!ok(r)) {
            // Not authorized at the manager: fall back to the elevated handoff.
            if (err(r).startsWith("not authorized")) handoffUp(name, config)
            else error(err(r))
        }
    }

    override fun down(name: String) {
        val r = call(buildJsonObject { put("op", "down"); put("name", name) })
        // A missing manager or a "not authorized" reply both lead to an elevated uninstall and
        // removal of the stored config; any other error is thrown.
        if (r == null || err(r).startsWith("not authorized")) {
            elevated("uninstall", name)
            File(confDir, "$name.conf").delete()
            return
        }
        if (ok(r)) return
        error(err(r))
    }

    override fun stats(name: String): BackendStats? {
        val f = File(statsDir, "$name.txt")
        if (!f.exists()) return null
        // Expects four space-separated fields: three counters passed to BackendStats in order,
        // then a write time in epoch milliseconds.
        val parts = runCatching { f.readText().trim().split(' ') }.getOrNull() ?: return null
        if (parts.size < 4) return null
        val at = parts[3].toLongOrNull() ?: return null
        // A file stamped 20000 ms ago gives 20000 > 15000 and returns null, while one stamped 5000
        // ms ago is used.
        if (System.currentTimeMillis() - at > 15000) return null
        return BackendStats(parts[0].toLong(), parts[1].toLong(), parts[2].toLong())
    }

    // Hand the config off to the helper, run elevated.
    private fun handoffUp(name: String, config: WgConfig) {
        // Config goes to a per-user folder.
        val dir = File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
            "Example VPN\\handoff").apply { mkdirs() }
        val conf = File(dir, "$name.conf")
        try {
            conf.writeText(config.toWgQuickString())
            // The finally block removes the file even when elevation fails or the helper exits
            // non-zero.
            elevated("handoff", name, conf.path)
        } finally {
            // Overwrite with zeros before delete.
            if (conf.exists()) {
                // Writes as many zero bytes as the file holds before deleting it; if the overwrite
                // fails, the delete still runs.
                runCatching { conf.writeBytes(ByteArray(conf.length().toInt())) }
                conf.delete()
            }
        }
    }

    private fun ok(r: JsonObject) = r["ok"]?.jsonPrimitive?.content == "true"
    private fun err(r: JsonObject) = r["error"]?.jsonPrimitive?.content ?: "error"

    /** One request/response over the broker pipe. Null = no broker running. */
    private fun call(req: JsonObject): JsonObject? {
        // A busy pipe is retried up to 10 times with 200 ms pauses, about 2 seconds, before
        // "manager busy" is thrown.
        repeat(10) {
            try {
                java.io.RandomAccessFile(pipe, "rw").use { f ->
                    f.write(("$req\n").toByteArray())
                    val buf = java.io.ByteArrayOutputStream()
                    while (true) {
                        val b = f.read()
                        // Reads byte by byte until a newline or end of stream, so each reply must
                        // fit on one line.
                        if (b < 0 || b == '\n'.code) break
                        buf.write(b)
                    }
                    return json.parseToJsonElement(buf.toString(Charsets.UTF_8)).jsonObject
                }
            } catch (e: java.io.FileNotFoundException) {
                // Only a "busy" open failure is retried; any other not-found error means no
                // manager and yields null.
                if (e.message?.contains("busy", true) == true) Thread.sleep(200)
                else return null
            }
        }
        error("manager busy")
    }

    private fun elevated(vararg args: String) {
        val info = ShellAPI.SHELLEXECUTEINFO().apply {
            fMask = 0x00000040 or 0x00000400 // SEE_MASK_NOCLOSEPROCESS | SEE_MASK_FLAG_NO_UI
            lpVerb = "runas"
            lpFile = helper.path
            // Arguments containing spaces are wrapped in double quotes, so a path like C:\Temp
            // Dir\a.conf reaches the helper as one argument.
            lpParameters = args.joinToString(" ") { if (it.contains(' ')) "\"$it\"" else it }
            nShow = WinUser.SW_HIDE
        }
        if (!Shell32.INSTANCE.ShellExecuteEx(info)) error(Strings.t("error_permission"))
        // Without a process handle there is no exit code to check, and the call returns as a
        // success.
        val h = info.hProcess ?: return
        // After 60 seconds the wait returns even if the helper is still running; the exit code
        // read then is nonzero, so an error is raised below.
        Kernel32.INSTANCE.WaitForSingleObject(h, 60000)
        val code = IntByReference()
        Kernel32.INSTANCE.GetExitCodeProcess(h, code)
        Kernel32.INSTANCE.CloseHandle(h)
        if (code.value != 0) error("ctconnect-svc exit ${code.value}")
    }
}
