@file:JvmName("DnsKt")

package swiss.cybetower.connect.core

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
