package swiss.cybetower.connect.core

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.random.Random

/**
 * Runs [DnsProbe] against a live UDP socket. The socket setup is left
 * to the caller through [prepare].
 */
object DnsProbeJvm {

    /**
     * Sends one query to [server]:53 and waits up to [timeoutMs] for the
     * answer. [prepare] runs on each fresh socket before use.
     */
    fun probe(
        server: String,
        timeoutMs: Int = 2500,
        prepare: (DatagramSocket) -> Unit = {},
    ): DnsProbe.Result {
        // The id is chosen fresh per probe, so a late answer to an earlier probe fails parse's id
        // check.
        val id = Random.nextInt(0, 0x10000)
        val started = System.nanoTime()
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                // This runs after the default timeout is set, so prepare may override it. The loop
                // below resets the timeout before each receive.
                prepare(socket)
                val query = DnsProbe.query(id)
                socket.send(DatagramPacket(query, query.size, InetSocketAddress(InetAddress.getByName(server), 53)))

                // One Ethernet MTU. A plain A query without EDNS is answered within 512 bytes.
                val buffer = ByteArray(1500)
                // Stray datagrams must not extend the wait, so one deadline covers the whole
                // exchange.
                val deadline = System.nanoTime() + timeoutMs * 1_000_000L
                while (true) {
                    val remaining = (deadline - System.nanoTime()) / 1_000_000
                    if (remaining <= 0) break
                    // Rounding can leave 0 ms, and soTimeout 0 means wait forever, hence at least
                    // 1.
                    socket.soTimeout = remaining.toInt().coerceAtLeast(1)
                    val packet = DatagramPacket(buffer, buffer.size)
                    // When soTimeout expires this throws SocketTimeoutException, an IOException,
                    // so it ends as TIMEOUT.
                    socket.receive(packet)
                    val data = buffer.copyOf(packet.length)
                    DnsProbe.parse(id, data)?.let {
                        return DnsProbe.result(server, it, elapsed(started))
                    }
                    // not ours (stray datagram) — keep waiting out the deadline
                }
                // This is reached only when the deadline passes between receives.
                DnsProbe.result(server, null, elapsed(started))
            }
        } catch (_: IOException) {
            // Send failures, unreachable hosts and failed name lookups also report as TIMEOUT, not
            // ERROR.
            DnsProbe.result(server, null, elapsed(started))
        }
    }

    /**
     * Probes run one after another, so the worst case is the number of servers times 2.5 s.
     */
    fun probeAll(servers: List<String>, prepare: (DatagramSocket) -> Unit = {}): List<DnsProbe.Result> =
        servers.map { probe(it, prepare = prepare) }

    private fun elapsed(startedNanos: Long): Long = (System.nanoTime() - startedNanos) / 1_000_000
}
