package swiss.cybetower.connect.core.store

import java.io.File
import java.io.IOException
import swiss.cybetower.connect.core.ProfileInfo
import swiss.cybetower.connect.core.TunnelName
import swiss.cybetower.connect.core.WgConfig

/**
 * Encrypted tunnel storage. Each tunnel is one file: `<name>.ctc`.
 *
 * File format v2:
 *
 *     "CTS2"  protected  timeoutHi  timeoutLo  fullTunnel   <encrypted wg-quick text>
 *       4         1          1          1          1              variable
 *
 * `protected` byte      1 = needs auth, 0 = device key only.
 * `timeout` (2 bytes)   re-auth timeout in seconds, clamped to 0..65535.
 * `fullTunnel`          lowest bit set = full tunnel.
 *
 * The flags live outside the ciphertext, so they can be read without decrypting.
 *
 * Legacy formats:
 *  - `CTC1` + device-key-wrapped body — rewritten as v2 when loaded.
 *  - bare `.conf` wg-quick text — migrated to v2, then deleted.
 *
 * Writes go to a temp file that is then renamed over the target.
 */
public class TunnelStore(private val dir: File, private val ciphers: CipherProvider) {

    init {
        dir.mkdirs()
    }

    public fun names(): List<String> {
        // listFiles returns null when the directory is missing or unreadable; that is reported as
        // no tunnels.
        val files = dir.listFiles { f -> f.isFile && (f.name.endsWith(SEALED) || f.name.endsWith(LEGACY)) }
            ?: return emptyList()
        return files
            .map { it.name.removeSuffix(SEALED).removeSuffix(LEGACY) }
            .distinct()
            .filter(TunnelName::isValid)
            .sorted()
    }

    /**
     * The tunnel's protection policy. For v2 files it is read from the plaintext header without
     * decrypting; other formats are loaded (and thereby migrated) and reported as unprotected.
     */
    public suspend fun meta(name: String): TunnelMeta {
        file(name, SEALED).takeIf { it.exists() }?.let { f ->
            val blob = f.readBytes()
            if (blob.startsWith(MAGIC_V2)) {
                // Any value other than 1 counts as unprotected.
                val protected = blob[4].toInt() == 1
                // Big-endian 16-bit timeout from header bytes 5 and 6, masked so a byte such as
                // 0xFF reads as 255 and not -1; bytes 0x01 0x2C give 300 seconds.
                val timeout = ((blob[5].toInt() and 0xFF) shl 8) or (blob[6].toInt() and 0xFF)
                return TunnelMeta(
                    protection = Protection(protected, timeout),
                    fullTunnel = (blob[7].toInt() and 1) == 1,
                )
            }
        }
        // v1 / plaintext legacy: no readable header, so report it as unprotected; load() migrates it
        // to v2 in place.
        return TunnelMeta(Protection(false), fullTunnel = load(name).isFullTunnel)
    }

    /**
     * Decrypts the tunnel. For a v2 file whose flags say "needs auth" this may require the user to
     * authenticate.
     */
    public suspend fun load(name: String): WgConfig {
        val sealed = file(name, SEALED)
        if (sealed.exists()) {
            val blob = sealed.readBytes()
            when {
                blob.startsWith(MAGIC_V2) -> {
                    val protected = blob[4].toInt() == 1
                    val timeout = ((blob[5].toInt() and 0xFF) shl 8) or (blob[6].toInt() and 0xFF)
                    val cipher = if (protected) ciphers.auth(timeout) else ciphers.device()
                    // The ciphertext starts after the 8-byte header; the tunnel name is passed to
                    // open() as well as to seal() in save().
                    return WgConfig.parse(cipher.open(name, blob.copyOfRange(HEADER_V2, blob.size)).decodeToString())
                }
                blob.startsWith(MAGIC_V1) -> {
                    val config = WgConfig.parse(
                        ciphers.device().open(name, blob.copyOfRange(MAGIC_V1.size, blob.size)).decodeToString(),
                    )
                    // Promote eagerly so this tunnel is stored in the v2 format from now on.
                    save(name, config, Protection(protected = false))
                    return config
                }
                else -> throw IOException("Unknown sealed format for $name")
            }
        }
        // Legacy: plaintext wg-quick on disk. Migrate and delete the plaintext file.
        val legacy = file(name, LEGACY)
        if (!legacy.exists()) throw IOException("No such tunnel: $name")
        val config = WgConfig.parse(legacy.readText())
        save(name, config, Protection(protected = false))
        // Deleted only after save() succeeded, so a failed write leaves the plaintext in place and
        // the tunnel still loadable.
        legacy.delete()
        return config
    }

    public suspend fun save(name: String, config: WgConfig, protection: Protection) {
        val cipher = if (protection.protected) ciphers.auth(protection.authTimeoutSeconds) else ciphers.device()
        val sealedBytes = cipher.seal(name, config.toWgQuickString().encodeToByteArray())
        // The cipher above gets the unclamped timeout while the header stores the clamped one; the
        // two match only for values in 0..65535.
        val timeout = protection.authTimeoutSeconds.coerceIn(0, 0xFFFF)
        val header = MAGIC_V2 + byteArrayOf(
            if (protection.protected) 1 else 0,
            (timeout shr 8).toByte(),
            (timeout and 0xFF).toByte(),
            if (config.isFullTunnel) 1 else 0,
        )
        val target = file(name, SEALED)
        // The temp file sits in the same directory as the target so the rename stays on one
        // filesystem and the target is replaced whole or not at all.
        val tmp = File(dir, "$name.tmp")
        tmp.writeBytes(header + sealedBytes)
        // On a failed rename the temp file is removed and the existing tunnel file is left
        // untouched.
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IOException("Cannot write $name")
        }
    }

    /**
     * Re-seals an existing tunnel under a new lock setting: load() decrypts with the CURRENT
     * protection (prompting if it was locked), save() re-encrypts with the new one.
     */
    public suspend fun reseal(name: String, protection: Protection) {
        // load() must run first, with the current protection, before save() replaces the file
        // under the new one.
        save(name, load(name), protection)
    }

    public fun delete(name: String) {
        file(name, SEALED).delete()
        file(name, LEGACY).delete()
        file(name, PROFILE).delete()
    }

    /**
     * Profile info for a tunnel, kept as a plaintext sidecar file; null if there is none.
     */
    public fun profile(name: String): ProfileInfo? =
        file(name, PROFILE).takeIf { it.exists() }?.let { ProfileInfo.decode(it.readText()) }

    public fun saveProfile(name: String, info: ProfileInfo?) {
        val f = file(name, PROFILE)
        if (info == null) f.delete() else f.writeText(info.encode())
    }

    /**
     * The locally stored tunnel whose profile has this peer id, if any.
     */
    public fun findByPeer(peerId: String?): String? {
        // Without a peer id no match is attempted, so profiles lacking one never match each other.
        if (peerId.isNullOrBlank()) return null
        return names().firstOrNull { profile(it)?.peerId == peerId }
    }

    /**
     * Imports config text under [fileName], preserving the user's choices: if a tunnel for the same
     * peer already exists it is rewritten in place — same local name, same protection — with the
     * incoming config merged over the stored one. A config for a new peer is added under a fresh
     * local name.
     */
    public suspend fun import(fileName: String, text: String, protectionForNew: Protection): String {
        val incoming = WgConfig.parse(text)
        val incomingProfile = ProfileInfo.parse(text)
        val existing = findByPeer(incomingProfile?.peerId)
        if (existing != null) {
            // The local name and the protection of the existing tunnel are kept.
            val merged = incoming.keepingUserChoices(load(existing))
            // Runs after load() has already migrated a legacy file, so the header meta() reads
            // here is v2 and carries the tunnel's real protection.
            save(existing, merged, meta(existing).protection)
            saveProfile(existing, incomingProfile)
            return existing
        }
        val base = incomingProfile?.tunnelName ?: TunnelName.fromFileName(fileName)
        // Not the same peer as anything we have: never overwrite standing configuration for the
        // sake of a name collision.
        var name = base
        var i = 2
        // A clash appends "-2", "-3", … and stops at the first free name; the base is cut to 12
        // characters so the suffixed name stays short, e.g. a long base becomes its first 12
        // characters plus "-2".
        while (exists(name)) name = base.take(12) + "-" + i++
        save(name, incoming, protectionForNew)
        saveProfile(name, incomingProfile)
        return name
    }

    public fun renameProfile(old: String, new: String) {
        // Does nothing when there is no profile; the result of the rename is ignored.
        file(old, PROFILE).takeIf { it.exists() }?.renameTo(file(new, PROFILE))
    }

    public fun exists(name: String): Boolean =
        file(name, SEALED).exists() || file(name, LEGACY).exists()

    private fun file(name: String, suffix: String): File {
        // Every path is built here, so an invalid name is rejected before any file is touched.
        require(TunnelName.isValid(name)) { "Invalid tunnel name" }
        return File(dir, name + suffix)
    }

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
        size >= prefix.size && copyOfRange(0, prefix.size).contentEquals(prefix)

    private companion object {
        val MAGIC_V1 = "CTC1".encodeToByteArray()
        val MAGIC_V2 = "CTS2".encodeToByteArray()
        const val SEALED = ".ctc"
        const val HEADER_V2 = 8
        private const val PROFILE = ".profile"
        const val LEGACY = ".conf"
    }
}
