/*
 * Keeps one 256-bit master key per directory and gives it to both ciphers through a callback, so
 * the key is only read or created when a cipher needs it. The key file begins with a text marker
 * that tells unwrapWith how to get the key back: DPAPI-protected bytes on Windows, an id naming a
 * Keychain or Secret Service entry, or the raw key after PLAIN1. key() creates the file on first
 * use, and later calls unwrap it. keychain and secretTool run external commands and return null on
 * any failure, which wrap treats as a cue to try the next store.
 */
package swiss.cybetower.connect.desktop

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import swiss.cybetower.connect.core.store.CipherProvider
import swiss.cybetower.connect.core.store.ConfigCipher

/**
 * Desktop implementation of [CipherProvider].
 *
 * Both ciphers use a locally generated 256-bit master key. On Windows the key is
 * encrypted with DPAPI. Other Desktop platforms store it in the Secret Service
 * (via secret-tool) or the macOS Keychain where available, then fall back to an
 * owner-only file.
 */
class DesktopCipherProvider(
    private val dir: File,
    private val useKeyring: Boolean = Platform.isLinux() || Platform.isMac(),
) : CipherProvider {
    private val keyFile = File(dir, "master.key")

    /**
     * Both ciphers are built on the same key() callback, so device and auth ciphers share one
     * master key.
     */
    override fun device(): ConfigCipher = AesGcmCipher { key() }

    override fun auth(timeoutSeconds: Int): ConfigCipher = AesGcmCipher { key() }

    /**
     * Synchronized so that two first calls cannot each generate and write a different key. The new
     * key is written to a temp file and narrowed to owner-only read and write, with failures
     * ignored. It is then renamed into place, so master.key is never seen half-written. If the
     * rename fails, the call throws and the generated key is dropped.
     */
    @Synchronized internal fun key(): ByteArray {
        if (keyFile.exists()) return unwrap(keyFile.readBytes())
        dir.mkdirs()
        val k = ByteArray(32).also(SecureRandom()::nextBytes)
        val tmp = File(dir, "master.key.tmp")
        tmp.writeBytes(wrap(k))
        try {
            tmp.setReadable(false, false); tmp.setReadable(true, true)
            tmp.setWritable(false, false); tmp.setWritable(true, true)
        } catch (_: Exception) {}
        if (!tmp.renameTo(keyFile)) throw GeneralSecurityException("Cannot create the master key")
        return k
    }

    /**
     * Stores are tried in order: DPAPI on Windows, then the Keychain on macOS, then Secret Service
     * on Linux. Secret Service is used only if no entry exists for the fresh id and the store
     * succeeds. Otherwise the raw key follows PLAIN1. The random UUID gives each install its own
     * entry.
     */
    private fun wrap(k: ByteArray): ByteArray {
        if (Platform.isWindows()) {
            val encrypted = Crypt32Util.cryptProtectData(k)
            return "DPAPI1".encodeToByteArray() + encrypted
        }
        val id = UUID.randomUUID().toString()
        val value = Base64.getEncoder().encodeToString(k)
        if (useKeyring && Platform.isMac() && keychain("add-generic-password", arrayOf(), id, value) != null)
            return "KEYCH2:$id".encodeToByteArray()
        if (useKeyring && Platform.isLinux() && secretTool("lookup", arrayOf(), id) == null &&
            secretTool("store", arrayOf("--label=CYBETOWER Connect master key"), id, value) != null
        ) return "SECRET2:$id".encodeToByteArray()
        return "PLAIN1".encodeToByteArray() + k
    }

    private fun unwrap(b: ByteArray): ByteArray = unwrapWith(
        b,
        { id -> secretTool("lookup", emptyArray(), id) },
        { id -> keychain("find-generic-password", arrayOf("-w"), id) },
    )

    /**
     * Markers are matched as prefixes, and offset 6 is the length of both DPAPI1 and PLAIN1. The
     * two lookups are passed in as functions, so callers choose how ids are resolved.
     */
    internal fun unwrapWith(
        b: ByteArray,
        secret: (String?) -> String?,
        keychain: (String?) -> String?,
    ): ByteArray = when {
        has(b, "DPAPI1") -> Crypt32Util.cryptUnprotectData(b.copyOfRange(6, b.size))
        has(b, "SECRET2:") -> decode(secret(rest(b, "SECRET2:")), "keyring")
        has(b, "KEYCH2:") -> decode(keychain(rest(b, "KEYCH2:")), "keychain")
        // Older formats look up a single entry without an install id.
        has(b, "SECRET1") -> decode(secret(null), "keyring")
        has(b, "KEYCH1") -> decode(keychain(null), "keychain")
        has(b, "PLAIN1") -> b.copyOfRange(6, b.size)
        else -> throw GeneralSecurityException("Unknown master key format")
    }

    private fun keychain(cmd: String, opts: Array<String>, id: String?, secret: String? = null) = runCatching {
        // An id gives the account swiss.cybetower.connect/<id>, while a null id gives the bare
        // name used by the older single-entry format.
        val account = id?.let { "swiss.cybetower.connect/$it" } ?: "swiss.cybetower.connect"
        val args = listOf(
            "security",
            cmd,
            "-a",
            account,
            "-s",
            "CYBETOWER Connect master key",
        ) + opts.toList()
        // A secret never goes in the argument list, which other local processes can read: the
        // command is written to `security -i` on stdin instead.
        val p = ProcessBuilder(if (secret == null) args else listOf("security", "-i"))
            .redirectErrorStream(true).start()
        p.outputStream.use { output ->
            secret?.let {
                // Every argument is double-quoted and -w plus the secret is appended, giving one
                // command line for the interactive shell.
                val line = (args.drop(1) + "-w" + it).joinToString(" ", postfix = "\n") { a -> "\"$a\"" }
                output.write(line.toByteArray())
            }
        }
        val out = p.inputStream.bufferedReader().readText()
        // Output is read to the end before waiting, so the process cannot stall on a full pipe. A
        // timeout or a non-zero exit yields null.
        if (p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) out else null
    }.getOrNull()

    private fun secretTool(cmd: String, opts: Array<String>, id: String?, input: String? = null) = runCatching {
        val attrs = listOf("application", "swiss.cybetower.connect", "purpose", "master-key") +
            (id?.let { listOf("install", it) } ?: emptyList())
        val p = ProcessBuilder(listOf("secret-tool", cmd) + opts + attrs)
            .redirectErrorStream(true).start()
        // Only a store passes input, which secret-tool reads as the secret from stdin. Closing the
        // stream ends it either way.
        p.outputStream.use { output -> input?.let { output.write(it.toByteArray()) } }
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0) out else null
    }.getOrNull()

    private fun has(b: ByteArray, m: String): Boolean =
        b.size >= m.length && b.copyOfRange(0, m.length).decodeToString() == m
    /**
     * The trimmed text after the marker is the install id, and an empty id throws.
     */
    private fun rest(b: ByteArray, m: String): String =
        b.copyOfRange(m.length, b.size).decodeToString().trim().also {
            if (it.isEmpty()) throw GeneralSecurityException("Master key file without install id")
        }
    /**
     * A null value means the lookup failed, so it is reported as a locked or unavailable store.
     * Trimming removes the newline the tools print after the value.
     */
    private fun decode(v: String?, what: String): ByteArray =
        Base64.getDecoder().decode(
            v?.trim() ?: throw GeneralSecurityException("The login $what is locked or unavailable"),
        )
}
