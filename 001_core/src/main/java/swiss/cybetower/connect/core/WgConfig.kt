/*
 * Parses wg-quick text into an interface and its peers, writes a config back as text, and merges a
 * renewal with a stored copy. parse reads the text line by line into raw key maps that remember
 * each value's line number. It then checks and converts the values through key, list and number,
 * so each refusal it raises is a WgConfigException, naming the line at fault when there is one.
 * toWgQuickString writes only the fields that are set, which parse reads back to an equal config;
 * isFullTunnel and keepingUserChoices work on an already parsed config.
 */
package swiss.cybetower.connect.core

/** A parsed wg-quick configuration: one interface and its peers. */
data class WgConfig(
    val iface: WgInterface,
    val peers: List<WgPeer>,
) {

    /** True when a peer routes all of IPv4 or all of IPv6 (a `/0` network). */
    val isFullTunnel: Boolean
        get() = peers.any { p ->
            p.allowedIps.any { it.substringAfter('/', "") == "0" && Ip.parse(it.substringBefore('/')) != null }
        }

    /**
     * A renewal of the same peer: keys, addresses and routes come from this (incoming) config,
     * while what the user may edit on this device — the first peer's endpoint, the MTU and the
     * DNS — is kept from [stored].
     */
    fun keepingUserChoices(stored: WgConfig): WgConfig = copy(
        iface = iface.copy(dns = stored.iface.dns, mtu = stored.iface.mtu),
        peers = peers.mapIndexed { i, p ->
            if (i == 0) p.copy(endpoint = stored.peers.firstOrNull()?.endpoint ?: p.endpoint) else p
        },
    )

    /** wg-quick text that [parse] reads back to an equal config. */
    fun toWgQuickString(): String = buildString {
        // Empty lists and null numbers are left out, and parse reads an absent key back as an
        // empty list or null, so the round trip stays equal.
        append("[Interface]\n")
        append("PrivateKey = ${iface.privateKey.toBase64()}\n")
        if (iface.addresses.isNotEmpty()) append("Address = ${iface.addresses.joinToString(", ")}\n")
        if (iface.dns.isNotEmpty()) append("DNS = ${iface.dns.joinToString(", ")}\n")
        iface.mtu?.let { append("MTU = $it\n") }
        iface.listenPort?.let { append("ListenPort = $it\n") }
        // Each peer is written as its own section, preceded by a blank line, in list order; parse
        // rebuilds the peers in the same order.
        for (p in peers) {
            append("\n[Peer]\n")
            append("PublicKey = ${p.publicKey.toBase64()}\n")
            p.presharedKey?.let { append("PresharedKey = ${it.toBase64()}\n") }
            if (p.allowedIps.isNotEmpty()) append("AllowedIPs = ${p.allowedIps.joinToString(", ")}\n")
            p.endpoint?.let { append("Endpoint = $it\n") }
            p.persistentKeepalive?.let { append("PersistentKeepalive = $it\n") }
        }
    }

    companion object {
        /**
         * The host is either a name or dotted address of letters, digits, dots and hyphens, or a
         * bracketed IPv6 literal. Group 2 is a port of one to five digits, and its range is
         * checked later. For example, `[fd00::1]:51820` gives port 51820, while `vpn.example.org`
         * with no port does not match.
         */
        private val ENDPOINT = Regex("^([A-Za-z0-9.-]+|\\[[0-9A-Fa-f:.]+\\]):([0-9]{1,5})$")

        /**
         * Reads wg-quick text: `#` comments and blank lines are skipped, lists are comma
         * separated. Anything it cannot use is refused with the line at fault.
         */
        fun parse(text: String): WgConfig {
            // section stays null until the first header, so a key before any header is refused;
            // ifaceSeen makes a second [Interface] an error.
            var section: String? = null
            var ifaceSeen = false
            // Raw values are keyed by lowercased key name and paired with the 1-based line they
            // came from, so later checks can blame that line. There is one map per [Peer] in
            // order, and peerLines keeps each header's line for a peer that has no PublicKey.
            val iface = mutableMapOf<String, Pair<Int, String>>()
            val peers = mutableListOf<MutableMap<String, Pair<Int, String>>>()
            val peerLines = mutableListOf<Int>()
            text.lines().forEachIndexed { index, raw ->
                val n = index + 1
                // Everything after a # is dropped, so a trailing comment on a value line is cut
                // off and a value can never contain #.
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) return@forEachIndexed
                // Headers are matched case-insensitively but otherwise exactly, so `[Peers]` or
                // spaces inside the brackets are refused as an unknown section.
                if (line.startsWith("[")) {
                    section = when (line.lowercase()) {
                        "[interface]" -> {
                            if (ifaceSeen) throw WgConfigException("Second [Interface] section", n)
                            ifaceSeen = true
                            "interface"
                        }
                        "[peer]" -> { peers.add(mutableMapOf()); peerLines.add(n); "peer" }
                        else -> throw WgConfigException("Unknown section $line", n)
                    }
                    return@forEachIndexed
                }
                if ('=' !in line) throw WgConfigException("Expected key = value", n)
                // The split is at the first '=' only, so Base64 padding such as `abc=` stays in
                // the value. Lowercasing the key lets the sets below match it case-insensitively.
                val key = line.substringBefore('=').trim().lowercase()
                val value = line.substringAfter('=').trim()
                // Unknown keys are refused per section, and the message shows the key as it was
                // written.
                val target = when (section) {
                    "interface" -> iface.also { if (key !in INTERFACE_KEYS) throw WgConfigException("Unknown key ${line.substringBefore('=').trim()}", n) }
                    "peer" -> peers.last().also { if (key !in PEER_KEYS) throw WgConfigException("Unknown key ${line.substringBefore('=').trim()}", n) }
                    else -> throw WgConfigException("Key outside a section", n)
                }
                // Address, DNS and AllowedIPs may be repeated; their lists add up.
                val old = target[key]
                target[key] = if (old != null && key in LIST_KEYS) old.first to "${old.second},$value" else n to value
            }
            // These checks need the whole text, so they run after the loop and carry no line.
            if (!ifaceSeen) throw WgConfigException("Missing [Interface] section")
            val privateKey = iface["privatekey"]
                ?: throw WgConfigException("Missing PrivateKey")
            // Conversion order decides which error is reported first: interface values are checked
            // before peers, and within a peer the PublicKey comes first.
            return WgConfig(
                WgInterface(
                    privateKey = key(privateKey),
                    addresses = list(iface["address"]) { Cidr.parse(it) != null },
                    dns = list(iface["dns"]) { Dns.isServer(it) || Dns.isSearchDomain(it) },
                    mtu = number(iface["mtu"], 576..65535),
                    listenPort = number(iface["listenport"], 0..65535),
                ),
                peers.mapIndexed { i, p ->
                    WgPeer(
                        publicKey = key(p["publickey"] ?: throw WgConfigException("Peer without PublicKey", peerLines[i])),
                        presharedKey = p["presharedkey"]?.let(::key),
                        endpoint = p["endpoint"]?.let { (n, v) ->
                            val port = ENDPOINT.matchEntire(v)?.groupValues?.get(2)?.toInt()
                            // The regex lets through ports 0 to 99999, and this range check
                            // narrows them to 1..65535, so `host:0` and `host:70000` are refused.
                            // The endpoint is kept as its original text.
                            if (port == null || port !in 1..65535) throw WgConfigException("Bad Endpoint $v", n)
                            v
                        },
                        allowedIps = list(p["allowedips"]) { Cidr.parse(it) != null },
                        persistentKeepalive = number(p["persistentkeepalive"], 0..65535),
                    )
                },
            )
        }

        /**
         * Accepted keys are listed in lowercase because they are compared after the key is
         * lowercased.
         */
        private val INTERFACE_KEYS = setOf("privatekey", "address", "dns", "mtu", "listenport")
        private val PEER_KEYS = setOf("publickey", "presharedkey", "endpoint", "allowedips", "persistentkeepalive")
        /**
         * Keys whose repeats add up rather than replace the earlier value.
         */
        private val LIST_KEYS = setOf("address", "dns", "allowedips")

        /**
         * A value that is not Base64 of exactly 32 bytes is refused at the key's line.
         */
        private fun key(entry: Pair<Int, String>): WgKey =
            WgKey.fromBase64(entry.second) ?: throw WgConfigException("Bad key", entry.first)

        /**
         * An absent key gives an empty list. Empty items from stray commas are dropped, so `a,,b`
         * gives [a, b], and each remaining item must pass valid.
         */
        private fun list(entry: Pair<Int, String>?, valid: (String) -> Boolean): List<String> {
            val (n, v) = entry ?: return emptyList()
            return v.split(',').map(String::trim).filter(String::isNotEmpty).onEach {
                if (!valid(it)) throw WgConfigException("Bad value $it", n)
            }
        }

        /**
         * An absent key gives null. Text that is not an integer, or that lies outside range, is
         * refused; for example, MTU 99 falls below 576..65535.
         */
        private fun number(entry: Pair<Int, String>?, range: IntRange): Int? {
            val (n, v) = entry ?: return null
            return v.toIntOrNull()?.takeIf { it in range } ?: throw WgConfigException("Bad number $v", n)
        }
    }
}
