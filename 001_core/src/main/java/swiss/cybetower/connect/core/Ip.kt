package swiss.cybetower.connect.core

/**
 * A single IPv4 or IPv6 host address: a value object that can be parsed, validated, normalised,
 * equality-compared, and rendered as a host route (`/32` or `/128`).
 */
class Ip private constructor(val bytes: List<Int>) {

    val isV4: Boolean get() = bytes.size == 4

    /** The address with a full-length prefix. */
    fun hostRoute(): String = "${format()}/${bytes.size * 8}"

    /** Normalised textual form (IPv6 as eight lower-case hex groups, no zero compression). */
    fun format(): String =
        if (isV4) bytes.joinToString(".")
        else (0 until 8).joinToString(":") { i ->
            ((bytes[2 * i] shl 8) or bytes[2 * i + 1]).toString(16)
        }

    /**
     * Equality uses the parsed bytes, so "::1" and "0:0:0:0:0:0:0:1" are equal.
     */
    override fun equals(other: Any?): Boolean = other is Ip && other.bytes == bytes
    override fun hashCode(): Int = bytes.hashCode()
    override fun toString(): String = format()

    companion object {
        fun parse(text: String): Ip? {
            val t = text.trim()
            return if (':' in t) parseV6(t) else parseV4(t)
        }

        private fun parseV4(t: String): Ip? {
            val parts = t.split('.')
            if (parts.size != 4) return null
            val b = mutableListOf<Int>()
            for (p in parts) {
                if (p.isEmpty() || p.length > 3 || !p.all(Char::isDigit)) return null
                // "010" is refused instead of being read as decimal 10, so one address never has
                // two spellings.
                if (p.length > 1 && p[0] == '0') return null // reject leading zeros
                val n = p.toInt()
                if (n > 255) return null
                b.add(n)
            }
            return Ip(b)
        }

        private fun parseV6(t: String): Ip? {
            // Eight groups need at most seven separators, and a "::" at the start or end adds one:
            // "1:2:3:4:5:6:7::" has eight and still passes.
            if (t.count { it == ':' } > 8) return null
            if (t.contains(":::")) return null
            if (t.indexOf("::") != t.lastIndexOf("::")) return null // at most one "::"
            val groups: List<Int>
            if (!t.contains("::")) {
                val g = parseV6Groups(t) ?: return null
                if (g.size != 8) return null
                groups = g
            } else {
                val left = parseV6Groups(t.substringBefore("::")) ?: return null
                val right = parseV6Groups(t.substringAfter("::")) ?: return null
                // The "::" must stand for at least one zero group, so seven explicit groups plus
                // "::" is the limit.
                if (left.size + right.size > 7) return null
                // "fe80::1" gives left [0xfe80] and right [1], so six zero groups fill the middle.
                val mid = List(8 - left.size - right.size) { 0 }
                groups = left + mid + right
            }
            val b = mutableListOf<Int>()
            for (g in groups) {
                // Each 16-bit group becomes two bytes, high first, giving the 16 bytes that
                // format() and hostRoute() rely on.
                b.add(g shr 8); b.add(g and 0xff)
            }
            return Ip(b)
        }

        private fun parseV6Groups(s: String): List<Int>? {
            if (s.isEmpty()) return emptyList()
            val out = mutableListOf<Int>()
            for (g in s.split(':')) {
                if (g.isEmpty() || g.length > 4) return null
                out.add(g.toIntOrNull(16) ?: return null)
            }
            return out
        }
    }
}
