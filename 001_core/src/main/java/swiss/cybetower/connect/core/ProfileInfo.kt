package swiss.cybetower.connect.core

/**
 * The non-secret facts a profile declares about itself, in `# Key: value` comment lines of its
 * `.conf` (`# Peer-Id:`, `# Tunnel:`, `# Issuer:`, `# Connection:`, `# Device:`, `# Issued:`).
 * Kept beside the sealed config as a plain `.profile` sidecar.
 */
data class ProfileInfo(
    val peerId: String? = null,
    val tunnelName: String? = null,
    val issuer: String? = null,
    val connection: String? = null,
    val device: String? = null,
    val issued: String? = null,
) {
    /** Issued by the enrollment service. */
    val fromShield: Boolean get() = issuer.equals(SHIELD, ignoreCase = true)

    /** The sidecar text, in the same comment form that [parse] reads. */
    fun encode(): String = fields().joinToString("") { (k, v) -> "# $k: $v\n" }

    /**
     * One log line: keys lower-cased, pairs separated by two spaces, e.g. "profile: peer-id=p-1
     * tunnel=zurich".
     */
    fun describe(): String = "profile: " + fields().joinToString("  ") { (k, v) -> "${k.lowercase()}=$v" }

    /**
     * Fixed key order, with unset fields left out, so [encode] writes no empty `# Key:` lines and
     * [describe] shows only what is known.
     */
    private fun fields(): List<Pair<String, String>> = listOf(
        "Peer-Id" to peerId, "Tunnel" to tunnelName, "Issuer" to issuer,
        "Connection" to connection, "Device" to device, "Issued" to issued,
    ).mapNotNull { (k, v) -> v?.let { k to it } }

    companion object {
        const val SHIELD = "SHIELD"

        /** The profile facts of a `.conf`, or null when it declares none. */
        fun parse(text: String): ProfileInfo? {
            // Any comment line with a colon counts and keys match in any case. A repeated key
            // keeps its last value, and an empty value counts as absent.
            val values = text.lines().map(String::trim).filter { it.startsWith("#") && ':' in it }
                .associate { it.removePrefix("#").substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                .filterValues(String::isNotEmpty)
            val info = ProfileInfo(
                peerId = values["peer-id"],
                // A declared name is only taken when it is a valid local name.
                tunnelName = values["tunnel"]?.takeIf(TunnelName::isValid),
                issuer = values["issuer"],
                connection = values["connection"],
                device = values["device"],
                issued = values["issued"],
            )
            // A text with none of the six keys gives null, not an all-null profile.
            return info.takeIf { it != ProfileInfo() }
        }

        /**
         * The sidecar has the same comment form as the `.conf`, so reading it is the same parse.
         */
        fun decode(text: String): ProfileInfo? = parse(text)
    }
}
