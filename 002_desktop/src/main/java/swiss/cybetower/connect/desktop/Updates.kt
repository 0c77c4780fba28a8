package swiss.cybetower.connect.desktop

import com.sun.jna.Platform
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import swiss.cybetower.connect.core.readAtMost

/**
 * The update path: one public manifest (`{"version": …, "packages": {platform: {url, sha256}}}`)
 * says the newest version and where its package is; a package is used only once its SHA-256
 * matches the manifest. The manifest URL can be changed with the `connect.updates.url` system
 * property or the `CONNECT_UPDATES_URL` environment variable.
 */
object Updates {
    const val MANIFEST = "https://files.alpenwall.example/connect/desktop/latest.json"

    private val manifestUrl: String
        get() = System.getProperty("connect.updates.url") ?: System.getenv("CONNECT_UPDATES_URL") ?: MANIFEST

    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class Manifest(val version: String, val packages: Map<String, Package> = emptyMap())

    @Serializable
    private data class Package(val url: String, val sha256: String)

    /** A newer version for this platform, with its package. */
    data class Available(val version: String, val url: String, val sha256: String)

    sealed interface Check {
        data object UpToDate : Check
        data class Found(val available: Available) : Check
        data class Failed(val reason: String) : Check
    }

    /** A program on this machine that opens a downloaded package. */
    data class Installer(val label: String, val command: List<String>)

    sealed interface Installed {
        /** The installer replaces the running app, which must end. */
        data object RestartRequired : Installed

        /** The verified [file] is with the [installer], or waits for the user when that is null. */
        data class HandedOff(val file: File, val installer: Installer?) : Installed
    }

    /** "windows", "macos" or "linux"; null elsewhere. */
    fun platformKey(): String? = when {
        Platform.isWindows() -> "windows"
        Platform.isMac() -> "macos"
        Platform.isLinux() -> "linux"
        else -> null
    }

    /** The newer version, or null when there is none or the check failed. */
    fun latest(current: String): Available? = (check(current) as? Check.Found)?.available

    fun check(current: String): Check = try {
        val manifest = json.decodeFromString(Manifest.serializer(), get(manifestUrl).decodeToString())
        val pkg = manifest.packages[platformKey()]
        if (pkg != null && isNewer(manifest.version, current)) {
            Check.Found(Available(manifest.version, pkg.url, pkg.sha256))
        } else {
            Check.UpToDate
        }
    } catch (e: Exception) {
        Check.Failed(e.message ?: e.javaClass.simpleName)
    }

    /** True when [candidate] is a higher dotted version than [current] ("1.10.0" > "1.9.2"). */
    fun isNewer(candidate: String, current: String): Boolean {
        val a = candidate.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** Downloads the package into [dir] on the IO threads and verifies it; a mismatch throws. */
    suspend fun download(available: Available, dir: File): File = withContext(Dispatchers.IO) {
        val bytes = get(available.url)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!digest.equals(available.sha256, ignoreCase = true)) error("checksum mismatch")
        dir.mkdirs()
        val name = available.url.substringAfterLast('/').filter { it.isLetterOrDigit() || it in "._-" }
        File(dir, name.ifEmpty { "update-${available.version}" }).apply { writeBytes(bytes) }
    }

    /**
     * Hands the verified package to this platform's installer; with none, it is copied to the
     * Downloads folder for the user to run.
     */
    fun install(file: File): Installed {
        val installer = installerFor(file)
        if (installer == null) {
            val target = File(System.getProperty("user.home"), "Downloads/${file.name}")
            target.parentFile.mkdirs()
            file.copyTo(target, overwrite = true)
            return Installed.HandedOff(target, null)
        }
        ProcessBuilder(installer.command + file.path).inheritIO().start()
        return Installed.HandedOff(file, installer)
    }

    private fun installerFor(file: File): Installer? = when {
        Platform.isWindows() && file.name.endsWith(".msi") -> Installer("Windows Installer", listOf("msiexec", "/i"))
        Platform.isMac() -> Installer("Installer", listOf("open"))
        Platform.isLinux() && onPath("xdg-open") -> Installer("xdg-open", listOf("xdg-open"))
        else -> null
    }

    private fun onPath(program: String): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, program).canExecute() }

    private fun get(url: String): ByteArray {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        try {
            if (c.responseCode != 200) error("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readAtMost(256 * 1024 * 1024) }
        } finally {
            c.disconnect()
        }
    }
}
