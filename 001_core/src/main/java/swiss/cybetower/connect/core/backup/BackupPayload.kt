package swiss.cybetower.connect.core.backup

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Portable backup format (serialized with kotlinx-serialization).
 *
 * Tunnel configuration is always present. User settings (key/value), terminal session
 * records and connection events are optional sections that default to empty.
 */
@Serializable
data class BackupPayload(
    val version: Int = 1,
    val app: String = "swiss.cybetower.connect",
    val createdAtMillis: Long,
    val tunnels: List<BackupTunnel>,
    val settings: Map<String, String> = emptyMap(),
    val sessions: Map<String, List<String>> = emptyMap(),
    val events: Map<String, List<String>> = emptyMap(),
) {
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json {
            // Lets a backup carrying fields this class lacks still decode; the extra keys are
            // dropped, so re-encoding such a payload loses them.
            ignoreUnknownKeys = true
            // Writes default-valued fields too, so version, app and empty sections always appear
            // in the output.
            encodeDefaults = true
        }

        fun decode(text: String): BackupPayload = json.decodeFromString(serializer(), text)
    }
}
