package swiss.cybetower.connect.core

import kotlin.math.max

/**
 * The endpoint re-resolver's pure logic: deciding WHEN to re-aim the
 * handshake at the server's name and WHERE. Actually resolving and
 * pushing the endpoint is left to the caller.
 */
object EndpointRefresh {

    /** Silence past which a re-resolve is worth trying. */
    const val AFTER_SILENCE_MILLIS: Long = 180_000L

    /** Never re-resolve more often than this, however long the silence. */
    const val EVERY_MILLIS: Long = 60_000L

    /** A server endpoint split into a name that can be re-resolved. */
    data class Named(val host: String, val port: Int)

    /**
     * The hostname to re-resolve, or null when there is nothing to do:
     * a literal IPv4/IPv6 endpoint (there is no name to follow) and
     * anything unparseable. Bracketed IPv6 ("[::1]:2519") is an IP.
     */
    fun named(endpoint: String?): Named? {
        val e = endpoint?.trim().orEmpty()
        if (e.isEmpty()) return null
        // Anything in brackets is treated as IPv6 and skipped, without checking what is inside.
        if (e.startsWith("[")) return null // bracketed form is always an IP
        val colon = e.lastIndexOf(':')
        // Exactly one colon is required. "example.org:2519" passes, "::1" or "a:b:1" is rejected.
        if (colon <= 0 || e.indexOf(':') != colon) return null // malformed, or bare IPv6 sans brackets
        // A fully qualified trailing dot is stripped before both the IP and hostname checks.
        val host = e.substring(0, colon).trimEnd('.')
        if (Ip.parse(host) != null) return null // literal IP: nothing to resolve
        if (!HOST.matches(host)) return null
        // Port 0, non-numeric ports and ports above 65535 all give null.
        val port = e.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        return Named(host, port)
    }

    /** "ip:port"/"[ip]:port" for the extension endpoint surface. */
    fun literal(ip: Ip, port: Int): String =
        if (ip.isV4) "${ip.format()}:$port" else "[${ip.format()}]:$port"

    /**
     * Whether a re-resolve is due. [lastHandshakeMillis] may be 0 (never
     * shook hands) — then only the time since we started watching, so a
     * tunnel that never connected still heals onto a moved endpoint.
     */
    fun due(
        lastHandshakeMillis: Long,
        connectedSinceMillis: Long,
        lastAttemptMillis: Long,
        now: Long,
    ): Boolean {
        // The later of last handshake and watch start counts. With no handshake (0), silence
        // counts from when watching began.
        val quietSince = max(lastHandshakeMillis, connectedSinceMillis)
        // Both limits must hold. With 200 s of silence and an attempt 30 s ago, the answer is
        // false until 60 s have passed since that attempt.
        return now - quietSince > AFTER_SILENCE_MILLIS &&
            now - lastAttemptMillis >= EVERY_MILLIS
    }

    /**
     * The address to aim the handshake at, given what DNS just answered
     * and what we are currently aimed at. Null when DNS returned nothing.
     *
     * Keep a current address that is still resolved (it works); otherwise
     * prefer the first IPv4 answer, falling back to the first answer.
     */
    fun choose(current: Ip?, resolved: List<Ip>): Ip? {
        if (resolved.isEmpty()) return null
        return when {
            current == null -> resolved.firstOrNull { it.isV4 } ?: resolved.first()
            // Staying on a still-valid address avoids flapping between answers when DNS rotates
            // their order.
            current in resolved -> current
            else -> resolved.firstOrNull { it.isV4 } ?: resolved.first()
        }
    }

    /**
     * Each label is 1–63 characters, alphanumeric at both ends, hyphens only inside. The whole
     * name is at most 253 characters.
     */
    private val HOST = Regex(
        "^(?=.{1,253}\$)([A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)" +
            "(\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\$",
    )
}
