package swiss.cybetower.connect.core

/**
 * Classifies wg-quick `DNS =` entries into servers and search domains and checks whether the
 * servers are reachable through the tunnel's routes.
 */
object Dns {

    /** RFC 1123 label: letters/digits/hyphen, must not start or end with a hyphen. */
    private val LABEL = Regex("^[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?$")

    /** True if [entry] is a literal IP (→ server); otherwise it is a search domain. */
    fun isServer(entry: String): Boolean = Ip.parse(entry) != null

    fun isSearchDomain(entry: String): Boolean {
        // One trailing dot for a fully qualified name is allowed, so "example.com." passes; an
        // empty label from ".." fails the regex.
        val d = entry.removeSuffix(".")
        return d.isNotEmpty() && d.length <= 253 && d.split('.').all(LABEL::matches)
    }

    /** Parsable servers not covered by any network in [allowedIps]. */
    fun outsideRoutes(servers: List<String>, allowedIps: List<String>): List<String> {
        // Entries that are not valid CIDRs are ignored, so a malformed AllowedIPs entry never
        // counts as coverage.
        val routes = allowedIps.mapNotNull(Cidr::parse)
        // Servers that fail to parse give null, which is not true, so they are dropped rather than
        // reported.
        return servers.filter { s -> Ip.parse(s)?.let { ip -> routes.none { it.contains(ip) } } == true }
    }

    /** Split user input on commas, spaces, semicolons and newlines, trimming and dropping empties. */
    fun splitInput(text: String): List<String> =
        text.split(',', '\n', ' ', ';').map(String::trim).filter(String::isNotEmpty)
}

/** Literal IP entries only. */
val WgInterface.dnsServers: List<String>
    get() = dns.filter(Dns::isServer)

/** Non-IP entries only (search domains). */
val WgInterface.dnsSearch: List<String>
    get() = dns.filterNot(Dns::isServer)

/** Return a copy whose `DNS` is [servers] followed by [search]. */
fun WgInterface.withDns(servers: List<String>, search: List<String>): WgInterface =
    copy(dns = servers + search)

/**
 * Config for connecting: adds a host route to the first peer for each DNS server not covered by
 * any peer's `AllowedIPs`, so an explicit `DNS = 1.1.1.1` is reachable.
 * No peers, or every server already covered → unchanged.
 */
fun WgConfig.forConnection(): WgConfig {
    if (peers.isEmpty()) return this
    val covered = peers.flatMap { it.allowedIps }.mapNotNull(Cidr::parse)
    // Each server is checked against the routes of all peers, but every missing route is added to
    // the first peer only.
    val missing = iface.dnsServers.mapNotNull(Ip::parse)
        .filter { ip -> covered.none { it.contains(ip) } }
        .distinct()
    if (missing.isEmpty()) return this
    val first = peers[0]
    val withRoutes = first.copy(allowedIps = first.allowedIps + missing.map(Ip::hostRoute))
    return copy(peers = listOf(withRoutes) + peers.drop(1))
}

/** Copy with the interface's DNS and MTU replaced and the first peer's endpoint set to [endpoint]. */
fun WgConfig.edited(endpoint: String, mtu: Int?, dns: List<String>): WgConfig {
    val wi = iface.copy(dns = dns, mtu = mtu)
    // Peers after the first keep their own endpoints; with no peers the endpoint is discarded.
    return copy(wi, peers.mapIndexed { i, p -> if (i == 0) p.copy(endpoint = endpoint) else p })
}
