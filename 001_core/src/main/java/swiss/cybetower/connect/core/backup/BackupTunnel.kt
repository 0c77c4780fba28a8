package swiss.cybetower.connect.core.backup

import kotlinx.serialization.Serializable

/** The importable/exportable part of a tunnel. It carries no private key. */
@Serializable
data class BackupTunnel(
    val name: String,
    val config: String,
    val protected: Boolean,
    val authTimeoutSeconds: Int = 0,
)
