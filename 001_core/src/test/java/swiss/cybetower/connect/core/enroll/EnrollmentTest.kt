/*
 * Tests the enrollment helpers: reading a claim token from a link, completing a server config with
 * the device's private key, reusing a retry key per target, and the activation countdown states.
 */
package swiss.cybetower.connect.core.enroll

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import swiss.cybetower.connect.core.WgConfig
import swiss.cybetower.connect.core.WgConfigException
import swiss.cybetower.connect.core.conf

class EnrollmentTest {
    @Test
    fun claimLinks() {
        // Surrounding spaces and a trailing slash are expected to be dropped, and a short token or
        // a link to another host gives null.
        assertEquals("Abcdefghijklmnop_-1", Enrollment.claimToken(" https://shield.vendor.example/c/Abcdefghijklmnop_-1/ "))
        assertNull(Enrollment.claimToken("https://shield.vendor.example/c/short"))
        assertNull(Enrollment.claimToken("https://evil.example/c/Abcdefghijklmnop_-1"))
    }

    @Test
    fun serverConfigIsCompletedWithTheDeviceKey() {
        val (private, public) = KeyPairJvm.generate()
        // The server config has no PrivateKey line and uses CRLF line ends; completing it must add
        // the key and still parse.
        val server = conf().lines().filterNot { it.startsWith("PrivateKey") }.joinToString("\r\n")
        val text = Enrollment.completedText(server, private)
        assertEquals(private, WgConfig.parse(text).iface.privateKey.toBase64())
        assertEquals(32, java.util.Base64.getDecoder().decode(public).size)
        // A config that already holds a PrivateKey, or one with no [Interface], is refused.
        assertFailsWith<WgConfigException> { Enrollment.completedText(conf(), private) }
        assertFailsWith<WgConfigException> { Enrollment.completedText("[Peer]\n", private) }
    }

    @Test
    fun retryKeyIsKeptForTheSameTarget() {
        var n = 0
        // The generator runs only for a new target or after clear, so repeated calls for the same
        // target give the same value.
        val keys = RetryKey { ++n }
        assertEquals(1, keys.forTarget("a"))
        assertEquals(1, keys.forTarget("a"))
        assertEquals(2, keys.forTarget("b"))
        keys.clear()
        assertEquals(3, keys.forTarget("b"))
    }

    @Test
    fun activationCountdown() {
        assertEquals(Activation.State.WAITING, Activation.state(0, 0, 90_000))
        // Waiting is expected to last up to 90 000 ms, and one millisecond more counts as late; 30
        // 000 ms in leaves 60 s.
        assertEquals(Activation.State.LATE, Activation.state(0, 0, 90_001))
        assertEquals(Activation.State.CONNECTED, Activation.state(0, 95_000, 100_000))
        assertEquals(60, Activation.remainingSeconds(0, 30_000))
        assertTrue(Enrollment.isInUse(Enrollment.Peer("p", "d", activatedAt = "2026-01-01")))
    }
}
