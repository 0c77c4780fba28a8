/*
 * Tests the update check, download, verification and handoff against a Python host stub that
 * serves version 1.1.0. The connect.updates.url system property points Updates at the stub and is
 * cleared after each test. Version order is tested directly, and a checksum mismatch must leave
 * the target folder empty.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.mutableStateOf
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class UpdatesTest {
    private val port = freePort()
    private val host = stub("update_host.py", "--port", "$port", "--version", "1.1.0") { listening(port) }

    init {
        // The init block runs after the field initializers, so the host has already started when
        // the URL is set.
        System.setProperty("connect.updates.url", "http://127.0.0.1:$port/latest.json")
    }

    @AfterTest
    fun stop() {
        host.destroy()
        System.clearProperty("connect.updates.url")
    }

    @Test
    fun checkNowFindsTheNewerVersionAndDownloadVerifiesIt() = runBlocking<Unit> {
        val update = mutableStateOf<Updates.Available?>(null)
        // checkUpdate also stores the found update in the state passed in.
        val found = assertIs<Updates.Check.Found>(checkUpdate(update))
        assertEquals("1.1.0", update.value?.version)
        val file = downloadUpdateStep(found.available)
        assertEquals("stand-in package for version 1.1.0\n", file.readText())
        // Without an installer here the package is handed to the user's Downloads folder.
        val home = System.getProperty("user.home")
        // user.home points at a temporary folder so the handed-off package lands there, and the
        // real value is restored afterwards.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            assertTrue(assertIs<Updates.Installed.HandedOff>(installUpdateStep(file)).file.exists())
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun sameVersionIsUpToDateAndAFailingHostFails() {
        assertEquals(Updates.Check.UpToDate, Updates.check("1.1.0"))
        // 1.10.0 is newer than the 1.1.0 on offer, so no update is found.
        assertEquals(Updates.Check.UpToDate, Updates.check("1.10.0"))
        // A free port that nothing listens on makes the check fail, and latest() returns null.
        System.setProperty("connect.updates.url", "http://127.0.0.1:${freePort()}/latest.json")
        assertIs<Updates.Check.Failed>(Updates.check("1.0.0"))
        assertEquals(null, Updates.latest("1.0.0"))
    }

    @Test
    fun versionOrder() {
        // Parts are compared as numbers: 10 > 9 in the first line, and a shorter version is not
        // newer than the same one padded with ".0".
        assertTrue(Updates.isNewer("1.10.0", "1.9.2"))
        assertTrue(Updates.isNewer("2", "1.9.9"))
        assertFalse(Updates.isNewer("1.0", "1.0.0"))
    }

    @Test
    fun aPackageThatFailsVerificationIsRefused() = runBlocking<Unit> {
        val good = (Updates.check("1.0.0") as Updates.Check.Found).available
        val dir = Files.createTempDirectory("upd").toFile()
        // A wrong sha256 must refuse the download and leave no file behind.
        assertFailsWith<IllegalStateException> { Updates.download(good.copy(sha256 = "0".repeat(64)), dir) }
        assertTrue(dir.listFiles()!!.isEmpty())
    }
}
