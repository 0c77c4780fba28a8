/*
 * Tests TunnelStore over a temporary folder with TestCiphers. It covers sealing and loading a
 * tunnel with its metadata, migrating a plain .conf, and importing renewals and clashing names.
 */
package swiss.cybetower.connect.core.store

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import swiss.cybetower.connect.core.TestCiphers
import swiss.cybetower.connect.core.WgConfig
import swiss.cybetower.connect.core.conf
import swiss.cybetower.connect.core.edited
import swiss.cybetower.connect.core.key

class TunnelStoreTest {
    private val dir: File = Files.createTempDirectory("store").toFile()
    /**
     * Each test instance gets a fresh folder and a fresh random cipher key.
     */
    private val store = TunnelStore(dir, TestCiphers())

    @Test
    fun sealsAndReadsBack() = runBlocking<Unit> {
        val privateKey = key()
        val config = WgConfig.parse(conf(privateKey = privateKey, allowed = "0.0.0.0/0"))
        store.save("office", config, Protection(true, 300))
        assertEquals(config, store.load("office"))
        // The sealed file is read as ISO-8859-1 so that every byte maps to a character, and the
        // Base64 private key must not appear in it.
        assertFalse(privateKey in File(dir, "office.ctc").readText(Charsets.ISO_8859_1))
        assertEquals(TunnelMeta(Protection(true, 300), fullTunnel = true), store.meta("office"))
        assertEquals(listOf("office"), store.names())
        // A name that contains a path part is expected to be refused.
        assertFailsWith<IllegalArgumentException> { store.load("../x") }
    }

    @Test
    fun migratesALegacyConf() = runBlocking<Unit> {
        // A plain .conf is expected to be sealed into a .ctc on first load, with the plain file
        // removed and unprotected metadata recorded.
        File(dir, "old.conf").writeText(conf())
        assertEquals(listOf("10.0.0.2/32"), store.load("old").iface.addresses)
        assertFalse(File(dir, "old.conf").exists())
        assertTrue(File(dir, "old.ctc").exists())
        assertEquals(Protection(false), store.meta("old").protection)
    }

    @Test
    fun importOfARenewalKeepsNameProtectionAndChoices() = runBlocking<Unit> {
        val profile = "# Peer-Id: p-1\n# Tunnel: zurich\n"
        // The declared Tunnel name is taken over the file name.
        val first = store.import("x.conf", profile + conf(), Protection(true, 60))
        assertEquals("zurich", first)
        store.save(first, store.load(first).edited("vpn2.example.org:4000", 1280, listOf("10.0.0.53")), Protection(true, 60))
        // A second import with the same Peer-Id is a renewal. It lands on the same name and keeps
        // the edited endpoint and the stored protection, but takes the new routes.
        val renewed = store.import("other.conf", profile + conf(allowed = "10.9.0.0/16"), Protection(false))
        assertEquals("zurich", renewed)
        val c = store.load("zurich")
        assertEquals("vpn2.example.org:4000", c.peers[0].endpoint)
        assertEquals(listOf("10.9.0.0/16"), c.peers[0].allowedIps)
        assertEquals(Protection(true, 60), store.meta("zurich").protection)
        // Another peer under a taken name lands beside it.
        assertEquals("zurich-2", store.import("y.conf", "# Peer-Id: p-2\n# Tunnel: zurich\n" + conf(), Protection(false)))
        store.import("some-long-name.conf", conf(), Protection(false))
        // On a clash the name is cut to 12 characters before -2 is added, so some-long-name
        // becomes some-long-na-2.
        assertEquals("some-long-na-2", store.import("some-long-name.conf", conf(), Protection(false)))
    }
}
