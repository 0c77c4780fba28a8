/*
 * Tests WgConfig parsing, write-back, the line numbers of refusals, full-tunnel detection and
 * renewal merging. All cases are built on the conf template, whose line numbers the refusal cases
 * assume.
 */
package swiss.cybetower.connect.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WgConfigTest {
    @Test
    fun parsesAndWritesBackTheSameConfig() {
        // The trailing AllowedIPs repeats a key inside the last [Peer], so its network is added to
        // the first one.
        val c = WgConfig.parse("# comment\n" + conf() + "\nAllowedIPs = 192.168.1.0/24\n")
        assertEquals(listOf("10.0.0.2/32"), c.iface.addresses)
        assertEquals(listOf("10.0.0.1", "corp.example"), c.iface.dns)
        assertEquals(1420, c.iface.mtu)
        assertEquals(listOf("10.0.0.0/24", "192.168.1.0/24"), c.peers.single().allowedIps)
        assertEquals(25, c.peers.single().persistentKeepalive)
        // Writing the config and parsing it again must give an equal config, with keys compared by
        // content.
        assertEquals(c, WgConfig.parse(c.toWgQuickString()))
    }

    @Test
    fun refusesBadTextWithItsLine() {
        // Each case maps broken text to the line parse must blame. MTU 99 is below 576, the spaced
        // key is unknown, the endpoint has no port, a /33 is no network, [Peers] is an unknown
        // section, and the DNS line has no =.
        val cases = mapOf(
            conf().replace("MTU = 1420", "MTU = 99") to 5,
            conf().replace("PersistentKeepalive", "Persistent Keepalive") to 11,
            conf().replace("Endpoint = vpn.example.org:51820", "Endpoint = vpn.example.org") to 10,
            conf().replace("Address = 10.0.0.2/32", "Address = 10.0.0.2/33") to 3,
            conf().replace("[Peer]", "[Peers]") to 7,
            conf().replace("DNS = 10.0.0.1, corp.example", "DNS 10.0.0.1") to 4,
        )
        for ((text, line) in cases) {
            assertEquals(line, assertFailsWith<WgConfigException> { WgConfig.parse(text) }.line, text)
        }
        assertFailsWith<WgConfigException> { WgConfig.parse(conf().lines().filterNot { it.startsWith("PrivateKey") }.joinToString("\n")) }
        assertFailsWith<WgConfigException> { WgConfig.parse(conf().replace(Regex("PublicKey = .*"), "PublicKey = abc")) }
        // Peers alone, with no [Interface] section, are refused.
        assertFailsWith<WgConfigException> { WgConfig.parse("[Peer]\nPublicKey = ${key()}\n") }
    }

    @Test
    fun fullTunnelWhenAPeerRoutesAllOfAFamily() {
        assertTrue(WgConfig.parse(conf(allowed = "0.0.0.0/0")).isFullTunnel)
        assertTrue(WgConfig.parse(conf(allowed = "10.0.0.0/24, ::/0")).isFullTunnel)
        assertFalse(WgConfig.parse(conf(allowed = "10.0.0.0/8, 0.0.0.0/1")).isFullTunnel)
    }

    @Test
    fun renewalKeepsWhatTheUserEdited() {
        val stored = WgConfig.parse(conf()).edited("vpn2.example.org:4000", 1280, listOf("10.0.0.53"))
        // The incoming renewal has new routes and no MTU, yet the merge must still keep the stored
        // 1280.
        val incoming = WgConfig.parse(conf(allowed = "10.1.0.0/16").replace("MTU = 1420\n", ""))
        val merged = incoming.keepingUserChoices(stored)
        assertEquals("vpn2.example.org:4000", merged.peers[0].endpoint)
        assertEquals(1280, merged.iface.mtu)
        assertEquals(listOf("10.0.0.53"), merged.iface.dns)
        assertEquals(listOf("10.1.0.0/16"), merged.peers[0].allowedIps)
        assertEquals(incoming.iface.privateKey, merged.iface.privateKey)
    }

    @Test
    fun connectionConfigRoutesDnsServersOutsideTheRoutes() {
        val c = WgConfig.parse(conf().replace("DNS = 10.0.0.1, corp.example", "DNS = 10.0.0.1, 1.1.1.1")).forConnection()
        assertEquals(listOf("10.0.0.0/24", "1.1.1.1/32"), c.peers[0].allowedIps)
    }
}
