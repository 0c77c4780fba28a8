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
