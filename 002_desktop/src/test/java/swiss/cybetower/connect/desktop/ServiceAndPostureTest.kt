/*
 * Covers the Unix-socket manager service, posture collection and the posture parsers. The first
 * test moves from MISSING to RUNNING once the Python tunnel_manager stub creates its socket, then
 * runs a tunnel through it. The other tests feed fixed command outputs to the PostureDesktop
 * functions and check the status each one returns.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import swiss.cybetower.connect.core.Posture
import swiss.cybetower.connect.core.Posture.Status.FAIL
import swiss.cybetower.connect.core.Posture.Status.OK
import swiss.cybetower.connect.core.Posture.Status.UNKNOWN
import swiss.cybetower.connect.core.Posture.Status.WARN

class ServiceAndPostureTest {
    @Test
    fun serviceStateAndTunnelsThroughTheManagerService() = runBlocking<Unit> {
        val socket = File(Files.createTempDirectory("mgr").toFile(), "manager.sock")
        // installed = { false } and an empty install step mean that, before the stub starts, the
        // only state to expect is MISSING.
        val backend = UnixSocketBackend(socket, installed = { false }, install = {})
        val state = mutableStateOf(ManagerState.NOT_APPLICABLE)
        refreshManagerState(backend, state)
        assertEquals(ManagerState.MISSING, state.value)
        // The stub counts as ready as soon as its socket file exists.
        val service = stub("tunnel_manager.py", "--socket", socket.path) { socket.exists() }
        try {
            refreshManagerState(backend, state)
            assertEquals(ManagerState.RUNNING, state.value)
            val m = manager(backend)
            m.import("t.conf", conf(), false)
            m.setUp("t", true)
            assertEquals(setOf("t"), backend.running())
            // The test waits just over a second before sampling; the assertion after it needs a
            // handshake time above zero.
            Thread.sleep(1100)
            m.sampleStats()
            assertTrue(m.stats.value.getValue("t").lastHandshakeMillis > 0)
            m.setUp("t", false)
            assertEquals(emptySet(), backend.running())
        } finally {
            service.destroy()
        }
    }

    @Test
    fun postureCollectedHereCarriesTheKnownUpdate() = runBlocking<Unit> {
        val update = mutableStateOf<Updates.Available?>(Updates.Available("9.9.9", "u", "s"))
        val report = collectDesktopPosture(FakeBackend(), settings(), update)
        assertEquals(Updates.platformKey(), report.platform)
        // The app_up_to_date check is the last one, a WARN that carries the known newer version.
        assertEquals(Posture.Check("app_up_to_date", WARN, "9.9.9"), report.checks.last())
        // With update checks turned off, the same known update gives UNKNOWN.
        val off = collectDesktopPosture(FakeBackend(), mutableStateOf(settings().value.copy(updateCheck = false)), update)
        assertEquals(UNKNOWN, off.checks.last().status)
    }

    @Test
    fun windowsOutputs() {
        // Both a single JSON object and an array are accepted, and an empty array counts as no
        // antivirus.
        assertEquals(OK, PostureDesktop.antivirus("""{"displayName":"Defender","productState":397568}""").status)
        assertEquals(WARN, PostureDesktop.antivirus("""[{"displayName":"A","productState":397584}]""").status)
        assertEquals(FAIL, PostureDesktop.antivirus("[]").status)
        // Enabled may be a number or a boolean. One disabled profile gives WARN; if every profile
        // is disabled the result is FAIL.
        assertEquals(WARN, PostureDesktop.firewallProfiles("""[{"Name":"Public","Enabled":0},{"Name":"Domain","Enabled":true}]""").status)
        assertEquals(FAIL, PostureDesktop.firewallProfiles("""[{"Name":"Public","Enabled":false}]""").status)
        // The last hotfix is 73 days before the reference day here, giving WARN, and 438 days in
        // the next line, giving FAIL. A trailing time part is accepted.
        assertEquals(WARN, PostureDesktop.hotfixAge("2026-01-01", LocalDate.of(2026, 3, 15)).status)
        assertEquals(FAIL, PostureDesktop.hotfixAge("2025-01-01 00:00", LocalDate.of(2026, 3, 15)).status)
        assertEquals(WARN, PostureDesktop.windowsSupport(19045).status)
        // Takes the value after the type column in reg query output.
        assertEquals("22631", PostureDesktop.regValue("    CurrentBuild    REG_SZ    22631\n", "CurrentBuild"))
    }

    @Test
    fun macAndLinuxOutputs() {
        assertEquals(WARN, PostureDesktop.macSupport("13.6").status)
        assertEquals(FAIL, PostureDesktop.fileVault("FileVault is Off.").status)
        assertEquals(WARN, PostureDesktop.macFirewall("Firewall is disabled. (State = 0)").status)
        assertEquals(FAIL, PostureDesktop.macIntegrity("System Integrity Protection status: disabled.", null).status)
        // A crypt line in the device listing gives OK; without one the root counts as unencrypted.
        assertEquals(OK, PostureDesktop.luksRoot("part\ncrypt\ndisk\n").status)
        assertEquals(FAIL, PostureDesktop.luksRoot("part\ndisk\n").status)
        assertEquals(WARN, PostureDesktop.linuxUpdates("disabled", "not-found").status)
        assertEquals(UNKNOWN, PostureDesktop.linuxUpdates(null, null).status)
        assertEquals(WARN, PostureDesktop.secureBootLinux("SecureBoot disabled").status)
        assertEquals("Debian GNU/Linux", PostureDesktop.osReleaseValue("ID=debian\nNAME=\"Debian GNU/Linux\"\n", "NAME"))
        // An empty quoted value gives null, not an empty string.
        assertNull(PostureDesktop.osReleaseValue("NAME=\"\"", "NAME"))
    }
}
