package swiss.cybetower.connect.desktop

import java.net.NetworkInterface

/**
 * Whether this machine has a network: an interface that is up, not loopback and not a tunnel
 * (point-to-point), with an address. Sends nothing.
 */
internal fun probeOnline(): Boolean = runCatching {
    NetworkInterface.getNetworkInterfaces().toList().any {
        it.isUp && !it.isLoopback && !it.isPointToPoint && it.inetAddresses.hasMoreElements()
    }
}.getOrDefault(false)
