/*
 * Tests the session and event logs in a temporary folder. For sessions it covers opening,
 * updating, closing, pruning and renaming; for events it covers counting outages, copying raw
 * lines and pruning.
 */
package swiss.cybetower.connect.core.store

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LogsTest {
    private val dir = Files.createTempDirectory("logs").toFile()

    @Test
    fun sessionsOpenUpdateCloseAndPrune() {
        val log = SessionLog(dir)
        log.open("t", 1_000, SessionLog.REASON_USER)
        log.update("t", 10, 20)
        // A second open closes the first one as interrupted.
        log.open("t", 5_000, SessionLog.REASON_RESTORE)
        log.update("t", 30, 40, endMillis = 9_000, reason = SessionLog.REASON_USER)
        val s = log.list("t")
        // The interrupted session ends where it started, at 1 000, and keeps the counts from its
        // one update.
        assertEquals(Session(1_000, 1_000, 10, 20, SessionLog.REASON_INTERRUPTED), s[0])
        assertEquals(Session(5_000, 9_000, 30, 40, SessionLog.REASON_USER), s[1])
        // Pruning at 2 000 drops the session from 1 000 and keeps the one running from 5 000 to 9
        // 000.
        log.prune("t", 2_000)
        assertEquals(1, log.list("t").size)
        log.rename("t", "u")
        assertEquals(1, log.list("u").size)
        assertTrue(log.list("t").isEmpty())
    }

    @Test
    fun eventsCountOutagesAndPrune() {
        val log = EventLog(dir)
        log.add("t", TunnelEvent(100, EventLog.NET_LOST))
        log.add("t", TunnelEvent(200, EventLog.NET_BACK, 100))
        log.add("t", TunnelEvent(300, EventLog.SERVER_SILENT))
        // Moving the start from 100 to 101 removes the event at 100 from the count, so the start
        // bound is inclusive.
        assertEquals(2, log.outagesBetween("t", 100, 300))
        assertEquals(1, log.outagesBetween("t", 101, 300))
        // Raw lines copied under another name are expected to read back as the same events.
        log.writeRawLines("v", log.rawLines("t"))
        assertEquals(log.list("t"), log.list("v"))
        log.prune("t", 250)
        assertEquals(listOf(TunnelEvent(300, EventLog.SERVER_SILENT)), log.list("t"))
    }
}
