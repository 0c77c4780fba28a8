/*
 * Parses CIDR text into an address and prefix length, then tests membership by comparing the
 * network's and the candidate's bytes under a mask, one byte at a time.
 */
package swiss.cybetower.connect.core

/** A CIDR network, family-aware and matched arithmetically (no string prefixes). */
class Cidr private constructor(private val net: Ip, private val bits: Int) {

    fun contains(ip: Ip): Boolean {
        if (ip.isV4 != net.isV4) return false
        var left = bits
        for (i in net.bytes.indices) {
            if (left <= 0) return true
            // A partial byte keeps only its top bits: with 3 bits left, 0xFF shl 5 gives 0x1FE0,
            // which is trimmed to 0xE0.
            val mask = if (left >= 8) 0xFF else (0xFF shl (8 - left)) and 0xFF
            if ((net.bytes[i].toInt() and mask) != (ip.bytes[i].toInt() and mask)) return false
            left -= 8
        }
        return true
    }

    companion object {
        fun parse(text: String): Cidr? {
            val address = text.substringBefore('/')
            val net = Ip.parse(address) ?: return null
            val max = net.bytes.size * 8
            val prefix = if (text.contains('/')) {
                val bits = text.substringAfter('/').toIntOrNull() ?: return null
                if (bits !in 0..max) return null
                bits
            } else {
                // Without a slash, the prefix covers every bit, so the network matches exactly one
                // address.
                max
            }
            return Cidr(net, prefix)
        }
    }
}
