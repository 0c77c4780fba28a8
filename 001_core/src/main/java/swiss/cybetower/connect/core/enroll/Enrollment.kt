package swiss.cybetower.connect.core.enroll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import swiss.cybetower.connect.core.Posture
import swiss.cybetower.connect.core.WgConfig
import swiss.cybetower.connect.core.WgConfigException

/**
 * Enrollment: claim, login and activation payloads, peer filtering and the
 * completion of the server's tunnel config with the private key kept on-device.
 * The server config must not carry a PrivateKey; ours is inserted after
 * `[Interface]`.
 */
object Enrollment {
    /** Base URL of the bastion API. */
    const val API =
        "https://api.vendor.example/api/v1/bastion/"

    /** Base URL of the auth API. */
    const val AUTH_API =
        "https://api.vendor.example/api/auth/"

    /** MFA methods this client can answer. */
    val MFA_METHODS = listOf("totp", "recovery")

    /** Upper bound for the size of a server-sent configuration. */
    const val MAX_RESPONSE_BYTES = 64 * 1024

    const val ACTIVATION_SECONDS = 90

    /** Feature switches for the claim and account flows. */
    const val CLAIM_ENABLED = true

    const val ACCOUNT_ENABLED = true

    /** Claim link; only the token (16..128 chars of [A-Za-z0-9_-]) is used. */
    private val CLAIM_LINK = Regex(
        "^https://shield\\.vendor\\.example/c/([A-Za-z0-9_-]{16,128})/?$",
    )

    /** Token of a claim link, or null if the text is not a claim link. */
    fun claimToken(text: String): String? =
        CLAIM_LINK.matchEntire(text.trim())?.groupValues?.get(1)

    /** Lenient JSON: unknown keys are ignored and null fields are omitted. */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Platform names that the platform fields of the claim and activation requests may carry.
     */
    val PLATFORMS = setOf("android", "ios", "windows", "macos", "linux")

    /** Body of the claim call; only the public key is sent, `code` and
     *  `method` are optional MFA fields. */
    @Serializable
    data class ClaimRequest(
        @SerialName("public_key") val publicKey: String,
        @SerialName("device_name") val deviceName: String,
        @SerialName("device_id") val deviceId: String,
        val platform: String,
        /** MFA code, sent together with [method]. */
        val code: String? = null,
        /** MFA method, sent together with [code]. */
        val method: String? = null,
        @SerialName("app_version") val appVersion: String? = null,
        @SerialName("os_name") val osName: String? = null,
        @SerialName("os_version") val osVersion: String? = null,
        /** Posture summary; omitted when null. */
        val posture: JsonElement? = null,
    )

    /** Claim response: whether MFA is required and with which methods. */
    @Serializable
    data class ClaimInfo(
        @SerialName("mfa_required") val mfaRequired: Boolean = false,
        val methods: List<String> = emptyList(),
        @SerialName("device_name") val deviceName: String = "",
    ) {
        /** Methods this client can answer. */
        val usable get() = methods.filter { it in MFA_METHODS }
    }

    /** Copies the device snapshot into the claim request; null leaves it unchanged. */
    fun ClaimRequest.withState(s: DeviceState?) = if (s == null) this
        else copy(appVersion = s.appVersion, osName = s.osName, osVersion = s.osVersion, posture = s.posture)

    /** Copies the device snapshot into the activation request; null leaves it unchanged. */
    fun ActivateRequest.withState(s: DeviceState?) = if (s == null) this
        else copy(appVersion = s.appVersion, osName = s.osName, osVersion = s.osVersion, posture = s.posture)

    @Serializable
    data class LoginRequest(val email: String, val password: String)

    /** Login response: either `access`, or `requires_mfa` with an `mfa_token`
     *  and the available methods. */
    @Serializable
    data class LoginResponse(
        val user: JsonObject? = null,
        val access: String? = null,
        @SerialName("requires_mfa") val requiresMfa: Boolean = false,
        @SerialName("mfa_token") val mfaToken: String? = null,
        @SerialName("available_methods") val availableMethods: List<String> = emptyList(),
    )

    /** MFA step: the login's `mfa_token` plus the code and its method. */
    @Serializable
    data class MfaChallenge(
        @SerialName("mfa_token") val mfaToken: String,
        val code: String,
        val method: String,
    )

    /**
     * Peer entry as listed by the server; unknown keys are ignored by the lenient json setup.
     */
    @Serializable
    data class Peer(
        @SerialName("peer_id") val peerId: String,
        @SerialName("device_name") val deviceName: String,
        @SerialName("vpn_name") val vpnName: String = "",
        val description: String = "",
        /** null → not activated yet. */
        @SerialName("activated_at") val activatedAt: String? = null,
        /** Link class; this app only handles `connect` links, an empty value
         *  counts as `connect`. */
        val purpose: String = "connect",
    )

    /**
     * Wrapper matching a JSON object whose "peers" key holds the list.
     */
    @Serializable
    data class PeerList(val peers: List<Peer>)

    /** Peers this app handles (see [Peer.purpose]). */
    fun forThisApp(list: List<Peer>): List<Peer> =
        list.filter { it.purpose.isEmpty() || it.purpose == "connect" }

    /** A peer is in use once it has been activated (`activated_at` present). */
    fun isInUse(peer: Peer): Boolean = peer.activatedAt != null

    /** Activation response: the server's tunnel config, completed by [completedText]. */
    @Serializable
    data class ConfigResponse(val config: String)

    /** Body of the activation call; only the public key is sent. */
    @Serializable
    data class ActivateRequest(
        @SerialName("public_key") val publicKey: String,
        @SerialName("device_id") val deviceId: String,
        @SerialName("device_name") val deviceName: String,
        val platform: String,
        @SerialName("app_version") val appVersion: String? = null,
        @SerialName("os_name") val osName: String? = null,
        @SerialName("os_version") val osVersion: String? = null,
        /** Posture summary; omitted when null. */
        val posture: JsonElement? = null,
    )

    /** Device snapshot sent with enrollment calls: app version token, OS name
     *  and version from the sanitized report, and the enrollment posture summary. */
    data class DeviceState(
        val appVersion: String?,
        val osName: String?,
        val osVersion: String?,
        val posture: JsonElement?,
    ) {
        /**
         * Built through of() so that OS fields and posture come from a single report.
         */
        companion object {
            /** Builds the snapshot from a posture report and the app version. */
            fun of(report: Posture.Report?, appVersion: String): DeviceState {
                // The sanitized report feeds only the OS fields; posture comes from the original
                // report's forEnrollment summary.
                val r = report?.sanitized()
                // With a null report every field except appVersion is null, and those null fields
                // are omitted from the request body by the lenient json setup. appVersion is
                // always set, passed through Posture.token with a limit of 32.
                return DeviceState(
                    appVersion = Posture.token(appVersion, 32),
                    osName = r?.osName,
                    osVersion = r?.osVersion,
                    posture = report?.forEnrollment(),
                )
            }
        }
    }

    /** The server config with our private key inserted after `[Interface]`,
     *  validated by parsing. A PrivateKey sent by the server is refused. */
    fun completedText(serverConfig: String, privateKeyBase64: String): String {
        // The check counts characters of the string, not encoded bytes, and runs before any other
        // work so an oversized config is rejected without scanning or splitting it.
        if (serverConfig.length > MAX_RESPONSE_BYTES) throw WgConfigException("Configuration too large")
        // The check runs on the server text before our key is inserted, so only a server-sent key
        // can match. Multiline and case-insensitive mode catch a PrivateKey line anywhere, in any
        // case, with leading whitespace.
        if (Regex("""(?im)^\s*PrivateKey\s*=""").containsMatchIn(serverConfig)) {
            throw WgConfigException("The server sent a private key: refused")
        }
        // Windows line endings are folded to "\n" so the rejoined result uses one line separator
        // throughout, including around the inserted key line.
        val lines = serverConfig.replace("\r\n", "\n").lines().toMutableList()
        // Only the first [Interface] header gets the key; the match ignores case and surrounding
        // whitespace.
        val iface = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
        if (iface < 0) throw WgConfigException("Missing [Interface] section")
        lines.add(iface + 1, "PrivateKey = $privateKeyBase64")
        val result = lines.joinToString("\n")
        // Parsing serves only as validation: the parsed value is discarded and any
        // WgConfigException propagates to the caller, so an invalid text is never returned.
        WgConfig.parse(result)
        return result
    }

    /**
     * The completed text is parsed twice, once inside completedText for validation and once here
     * for the returned value.
     */
    fun completeConfig(serverConfig: String, privateKeyBase64: String): WgConfig =
        WgConfig.parse(completedText(serverConfig, privateKeyBase64))
}
