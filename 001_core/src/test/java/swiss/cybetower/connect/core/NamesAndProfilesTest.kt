/*
 * Tests the local tunnel name rules, the reading of profile facts from `.conf` comment lines, and
 * the reachability states derived from handshake age.
 */
package swiss.cybetower.connect.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NamesAndProfilesTest {
    @Test
    fun tunnelNames() {
        assertTrue(TunnelName.isValid("office-1_a.b"))
        // Sixteen characters is one over the 15-character limit.
        assertFalse(TunnelName.isValid("sixteen-chars-xx"))
        assertFalse(TunnelName.isValid("bad name"))
        assertFalse(TunnelName.isValid(""))
        assertEquals("office", TunnelName.fromFileName("/home/u/Downloads/office.conf"))
        // Non-ASCII letters and punctuation are dropped rather than replaced, and a name left
        // empty falls back to `tunnel`.
        assertEquals("mein-bro", TunnelName.fromFileName("mein-büro!.conf"))
        assertEquals("tunnel", TunnelName.fromFileName("äöü.conf"))
        // A name cut to 12 characters plus a two-character suffix stays within 15, which is the
        // room a numbered duplicate needs.
        assertTrue(TunnelName.isValid(TunnelName.fromFileName("a-very-long-file-name-for-a-tunnel.conf").take(12) + "-2"))
    }

    @Test
    fun profileFromCommentLines() {
        val text = "# Peer-Id: p-1\n# Tunnel: zurich\n# Issuer: SHIELD\n# Connection: Office\n# Device: pc\n# Issued: 2026-12-01\n" + conf()
        val p = ProfileInfo.parse(text)!!
        assertEquals("p-1", p.peerId)
        assertEquals("zurich", p.tunnelName)
        assertTrue(p.fromShield)
        // encode writes the comment form that parse reads, so the round trip gives back an equal
        // value.
        assertEquals(p, ProfileInfo.decode(p.encode()))
        assertTrue("connection=Office" in p.describe())
        // A plain config with no fact lines yields null, not an empty ProfileInfo.
        assertNull(ProfileInfo.parse(conf()))
        // A declared name that is no valid local name is not taken; another issuer is not SHIELD.
        val other = ProfileInfo.parse("# Tunnel: not valid!\n# Issuer: Acme\n" + conf())!!
        assertNull(other.tunnelName)
        assertFalse(other.fromShield)
    }

    @Test
    fun reachabilityStates() {
        val t = 1_000_000_000L
        assertEquals(Reachability.State.ANSWERING, Reachability.state(true, t - 10_000, t - 600_000, t))
        // 181 s since the last handshake is just past the 180 s limit, and with the network up the
        // silence is put on the server.
        assertEquals(Reachability.State.SILENT, Reachability.state(true, t - 181_000, t - 600_000, t))
        assertEquals(Reachability.State.CONNECTING, Reachability.state(true, 0, t - 60_000, t))
        assertEquals(Reachability.State.NEVER_ANSWERED, Reachability.state(true, 0, t - 181_000, t))
        // The same stale handshake while offline counts as connecting.
        assertEquals(Reachability.State.CONNECTING, Reachability.state(false, t - 181_000, t - 600_000, t))
    }
}
