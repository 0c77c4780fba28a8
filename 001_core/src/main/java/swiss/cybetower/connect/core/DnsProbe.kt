package swiss.cybetower.connect.core

/**
 * A real DNS query for checking whether names resolve through the tunnel.
 * Pure: builds the query bytes and reads the answer, no sockets.
 */
object DnsProbe {

    // The name the connectivity test resolves by default.
    const val TEST_NAME = "resolver-check.example"

    /**
     * A minimal recursive A query: standard header (RD set), one question,
     * no EDNS. The id is caller-chosen so a stray datagram can't be
     * mistaken for the answer.
     */
    fun query(id: Int, name: String = TEST_NAME): ByteArray {
        val out = ArrayList<Byte>()
        fun u16(v: Int) { out.add(((v shr 8) and 0xFF).toByte()); out.add((v and 0xFF).toByte()) }

        // Only the low 16 bits go on the wire, so parse masks the id the same way.
        u16(id and 0xFFFF)
        u16(0x0100)   // flags: RD
        u16(1)        // qdcount
        // These three are the answer, authority and additional counts, all zero in a query.
        u16(0); u16(0); u16(0)

        // A trailing dot is dropped first, so "a.b." and "a.b" encode the same. Empty labels such
        // as "a..b" fail the size check.
        for (label in name.trimEnd('.').split('.')) {
            val bytes = label.encodeToByteArray()
            // DNS labels carry a one-byte length capped at 63. The encoded UTF-8 size is checked,
            // not the character count.
            require(bytes.size in 1..63) { "bad label" }
            out.add(bytes.size.toByte())
            for (b in bytes) out.add(b)
        }
        // A zero-length label ends the name in wire format.
        out.add(0)
        u16(1)        // qtype A
        u16(1)        // qclass IN
        return out.toByteArray()
    }

    enum class Status { OK, ERROR, TIMEOUT }

    data class Result(
        val server: String,
        val status: Status,
        val millis: Long,
        val rcode: Int = 0,
    )

    /**
     * Inspect a response datagram for [id]. Returns the rcode and answer
     * count when it's a matching response, null when it isn't ours.
     */
    fun parse(id: Int, packet: ByteArray): Pair<Int, Int>? {
        if (packet.size < 12) return null
        val gotId = readU16(packet, 0)
        // The `and` binds before `!=`, so this compares against the masked id.
        if (gotId != id and 0xFFFF) return null
        val flags = readU16(packet, 2)
        // The QR bit (0x8000) marks a response. An echoed copy of our own query has the same id,
        // but this bit is clear.
        if (flags and 0x8000 == 0) return null // a query, not a response
        // The rcode is the low four bits, for example 3 for a name that does not exist.
        val rcode = flags and 0x000F
        val ancount = readU16(packet, 6)
        return rcode to ancount
    }

    fun result(server: String, rcodeAndAnswers: Pair<Int, Int>?, millis: Long): Result = when {
        rcodeAndAnswers == null -> Result(server, Status.TIMEOUT, millis)
        // OK needs both NOERROR and at least one answer. NOERROR with zero answers is reported as
        // ERROR with rcode 0.
        rcodeAndAnswers.first == 0 && rcodeAndAnswers.second > 0 -> Result(server, Status.OK, millis)
        else -> Result(server, Status.ERROR, millis, rcodeAndAnswers.first)
    }

    fun describe(r: Result): String = when (r.status) {
        Status.OK -> "dns ${r.server}: ok ${r.millis} ms"
        Status.ERROR -> "dns ${r.server}: answered with error rcode=${r.rcode} (${r.millis} ms)"
        Status.TIMEOUT -> "dns ${r.server}: no answer through the tunnel (${r.millis} ms)"
    }

    private fun readU16(packet: ByteArray, i: Int): Int =
        ((packet[i].toInt() and 0xFF) shl 8) or (packet[i + 1].toInt() and 0xFF)
}
