/*
 * Exercises DesktopTunnelManager and the top-level tunnel actions on a FakeBackend and a temporary
 * data folder built by TestKit. These actions are import, toggle, rename, edit, remove, export and
 * report. The local import() writes the config to a temporary source file and goes through
 * importAndDeleteSource, the same path the import screen takes. item() re-reads the current
 * TunnelItem by name from m.tunnels after each step, and it fails unless exactly one tunnel has
 * that name.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import java.security.GeneralSecurityException
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import swiss.cybetower.connect.core.store.SessionLog
import swiss.cybetower.connect.desktop.ui.importAndDeleteSource

class ManagerTest {
    private val m = manager()

    /**
     * Returns the message importAndDeleteSource gives back, or null.
     */
    private suspend fun import(name: String, text: String = conf()): String? {
        val source = File.createTempFile("src-$name", ".conf").apply { writeText(text) }
        return importAndDeleteSource(m, text, mutableStateOf(name), settings(), source)
    }

    private fun item(name: String) = m.tunnels.value.single { it.name == name }

    @Test
    fun importSealsTheTunnelAndDeletesTheSource() = runBlocking<Unit> {
        val source = File.createTempFile("office", ".conf").apply { writeText(conf(allowed = "0.0.0.0/0")) }
        val message = importAndDeleteSource(m, source.readText(), mutableStateOf("office"), settings(protectNew = true), source)
        assertEquals(Strings.t("source_deleted"), message)
        assertFalse(source.exists())
        assertEquals(TunnelItem("office", TunnelState.DOWN, fullTunnel = true, protected = true), item("office"))
    }

    @Test
    fun aBadFileIsRefusedWithItsLine() = runBlocking<Unit> {
        val message = import("bad", conf().replace("Endpoint", "Endpunkt"))!!
        assertTrue("line 9" in message, message)
        assertTrue(m.tunnels.value.isEmpty())
    }

    @Test
    fun connectAndDisconnectOpenAndCloseASession() = runBlocking<Unit> {
        import("t")
        // isUp tells toggleTunnel the current state: false here brings the tunnel up, and true at
        // the second call brings it down.
        toggleTunnel(m, item("t"), isUp = false)
        assertEquals(TunnelState.UP, item("t").state)
        assertTrue(m.sessionHistory.value.getValue("t").single().open)
        // sampleStats fills m.facts, where the interface address from conf() must appear.
        m.sampleStats()
        assertEquals(listOf("10.0.0.2/32"), m.facts.value.getValue("t").addresses)
        toggleTunnel(m, item("t"), isUp = true)
        assertEquals(TunnelState.DOWN, item("t").state)
        val session = m.sessionHistory.value.getValue("t").single()
        assertEquals(SessionLog.REASON_USER, session.reason)
        assertFalse(session.open)
    }

    @Test
    fun renameIsRefusedWhenTakenOrRunningAndMovesTheHistory() = runBlocking<Unit> {
        import("a"); import("b")
        val screen = mutableStateOf<Screen>(Screen.Detail("a"))
        // A name that is taken gives IllegalArgumentException; a running tunnel gives
        // IllegalStateException. Only a stopped tunnel with a free name is renamed.
        assertFailsWith<IllegalArgumentException> { renameTunnel(m, item("a"), "b", screen) }
        setTunnelUp(m, item("a"), true)
        assertFailsWith<IllegalStateException> { renameTunnel(m, item("a"), "c", screen) }
        setTunnelUp(m, item("a"), false)
        renameTunnel(m, item("a"), "c", screen)
        // Renaming also moves the open detail screen to the new name. The one session from the
        // earlier up/down moves to "c".
        assertEquals(Screen.Detail("c"), screen.value)
        assertEquals(listOf("b", "c"), m.tunnels.value.map { it.name })
        assertEquals(1, m.sessionHistory.value.getValue("c").size)
    }

    @Test
    fun editWhileDownIsSavedAndRefusedWhileRunning() = runBlocking<Unit> {
        import("t")
        val facts = mutableStateOf<Map<String, TunnelFacts>>(emptyMap())
        // The arguments are the DNS list, the MTU and the peer endpoint; the saved values are read
        // back through the facts map passed in.
        editTunnel(m, item("t"), listOf("10.0.0.53", "corp.example"), 1280, "vpn2.example.org:4000", facts)
        val f = facts.value.getValue("t")
        assertEquals(1280, f.mtu)
        assertEquals(listOf("10.0.0.53", "corp.example"), f.dns)
        assertEquals("vpn2.example.org:4000", f.peers.single().endpoint)
        setTunnelUp(m, item("t"), true)
        // The same edit on a running tunnel must be refused.
        assertFailsWith<IllegalStateException> { editTunnel(m, item("t"), emptyList(), null, "x.example:1", facts) }
    }

    @Test
    fun deleteRemovesTunnelAndHistory() = runBlocking<Unit> {
        // The test uses its own data folder so that leftover files can be looked for after
        // removal.
        val dir = Files.createTempDirectory("app").toFile()
        val m = manager(dir = dir)
        // A null source means there is no file to delete after the import.
        importAndDeleteSource(m, conf(), mutableStateOf("t"), settings(), null)
        bringTunnelUp(m, "t")
        m.onNetworkChanged(false)
        removeTunnel(m, "t")
        assertTrue(m.tunnels.value.isEmpty())
        // No file whose name starts with "t." may remain anywhere under the data folder.
        assertEquals(emptyList(), dir.walk().filter { it.isFile && it.name.startsWith("t.") }.toList())
    }

    @Test
    fun backupCarriesHistoryAndSettingsBackOntoATunnelOfTheSameName() = runBlocking<Unit> {
        import("t")
        setTunnelUp(m, item("t"), true)
        setTunnelUp(m, item("t"), false)
        val file = File.createTempFile("backup", ".ctb")
        val password = "correct horse battery".toCharArray()
        // The export is sealed with the password and written out; decodePayload opens the bytes
        // with the same password.
        writeExport(file, sealBlob(password, m.exportAll(mapOf("theme" to "2"))))
        val back = decodePayload(password, file.readBytes())
        // This backup carries no tunnels, only the session history and the settings map passed in.
        assertTrue(back.tunnels.isEmpty())
        assertEquals("2", back.settings["theme"])
        // A wrong password must fail with a GeneralSecurityException.
        assertFailsWith<GeneralSecurityException> { openExport("wrong horse battery".toCharArray(), file) }

        removeTunnel(m, "t")
        import("t")
        // A re-imported tunnel of the same name starts with empty history. importAll restores the
        // one saved session onto it and returns its name.
        assertTrue(m.sessionHistory.value.getValue("t").isEmpty())
        assertEquals(listOf("t"), m.importAll(back))
        assertEquals(1, m.sessionHistory.value.getValue("t").size)
    }

    @Test
    fun reportAndHandshakeGaps() = runBlocking<Unit> {
        import("t")
        bringTunnelUp(m, "t")
        m.sampleStats()
        val report = m.report("t", appVersion)
        assertTrue("tunnel: t" in report && "state: UP" in report && "allowedIps=10.0.0.0/24" in report, report)
        // After a restart the tunnel still runs: the details pane reads its facts for the report.
        val later = DesktopTunnelManager(m.backend, m.store, m.sessions, m.events, authTimeout = { 300 })
        later.refresh()
        loadTunnelFacts(later.tunnels.value.single(), later, mutableStateOf(emptyMap()))
        assertTrue("allowedIps=10.0.0.0/24" in later.report("t", appVersion))
        // Each sample's arguments are (time, handshake time). The expected 250_000 is the step
        // between the handshakes at 1_000_000 and 1_250_000. Long.MAX_VALUE goes with the last
        // sample, whose handshake time is 0, and the earlier 10_000 step does not appear in the
        // list.
        val s = { at: Long, hs: Long -> StatsSample(at, 0, 0, hs) }
        assertEquals(
            listOf(250_000L, Long.MAX_VALUE),
            DesktopTunnelManager.handshakeGaps(listOf(s(1_000_000, 990_000), s(1_200_000, 1_000_000), s(1_250_000, 1_000_000),
                s(1_260_000, 1_250_000), s(1_300_000, 0))),
        )
    }
}
