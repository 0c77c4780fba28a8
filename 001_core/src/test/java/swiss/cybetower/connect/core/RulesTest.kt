/*
 * Tests the core rule helpers by their expected results: network containment, DNS entries, the DNS
 * probe wire format, endpoint re-resolution, display formatting, posture reports and period
 * statistics. Each test checks only input against output values, which pins the formats and
 * thresholds that callers and stored data rely on.
 */
package swiss.cybetower.connect.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RulesTest {
    @Test
    fun addressesAndNetworks() {
        assertEquals(Ip.parse("::1"), Ip.parse("0:0:0:0:0:0:0:1"))
        assertNull(Ip.parse("010.0.0.1"))
        assertNull(Ip.parse("1::2::3"))
        assertEquals("10.0.0.1/32", Ip.parse("10.0.0.1")!!.hostRoute())
        // A /29 covers eight addresses, .0 to .7, so .7 is inside and .8 is the first one outside.
        assertTrue(Cidr.parse("10.0.0.0/29")!!.contains(Ip.parse("10.0.0.7")!!))
        assertFalse(Cidr.parse("10.0.0.0/29")!!.contains(Ip.parse("10.0.0.8")!!))
        // An IPv6 network, even /0, is expected to hold no IPv4 address.
        assertFalse(Cidr.parse("::/0")!!.contains(Ip.parse("1.2.3.4")!!))
        assertNull(Cidr.parse("10.0.0.0/33"))
    }

    @Test
    fun dnsEntries() {
        assertTrue(Dns.isServer("1.1.1.1"))
        assertTrue(Dns.isSearchDomain("corp.example."))
        assertFalse(Dns.isSearchDomain("-bad.example"))
        // Commas, semicolons and newlines all separate entries, and surrounding spaces are
        // trimmed.
        assertEquals(listOf("a", "b", "c"), Dns.splitInput(" a, b;\nc "))
        assertEquals(listOf("8.8.8.8"), Dns.outsideRoutes(listOf("10.0.0.1", "8.8.8.8", "x"), listOf("10.0.0.0/8", "junk")))
    }

    @Test
    fun dnsProbeWireFormat() {
        // The id is expected to be cut to 16 bits, so 0x12345 is written as the bytes 0x23 and
        // 0x45.
        val q = DnsProbe.query(0x12345, "a.b.")
        assertEquals(0x23, q[0].toInt()); assertEquals(0x45, q[1].toInt())
        // A copy of the query with changed flag bytes and a set count byte is accepted as a reply,
        // giving the pair 0 to 1. The unchanged query, or a reply checked against another id,
        // gives null.
        val answer = q.copyOf().also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1 }
        assertNull(DnsProbe.parse(0x12345, q))
        assertEquals(0 to 1, DnsProbe.parse(0x12345, answer))
        assertNull(DnsProbe.parse(0x1, answer))
        assertEquals(DnsProbe.Status.OK, DnsProbe.result("s", 0 to 1, 5).status)
        // A pair whose first value is not zero is expected to produce an ERROR result that keeps
        // that value, 3; a null pair means TIMEOUT.
        assertEquals(DnsProbe.Result("s", DnsProbe.Status.ERROR, 5, 3), DnsProbe.result("s", 3 to 0, 5))
        assertEquals(DnsProbe.Status.TIMEOUT, DnsProbe.result("s", null, 5).status)
    }

    @Test
    fun endpointReResolve() {
        // A trailing dot is expected to be dropped from the host name, while address literals and
        // port 0 give no named endpoint.
        assertEquals(EndpointRefresh.Named("vpn.example.org", 51820), EndpointRefresh.named("vpn.example.org.:51820"))
        assertNull(EndpointRefresh.named("1.2.3.4:51820"))
        assertNull(EndpointRefresh.named("[::1]:51820"))
        assertNull(EndpointRefresh.named("vpn.example.org:0"))
        // Expected due at 181 000 ms past zero, and not due at 50 000 ms past 150 000.
        assertTrue(EndpointRefresh.due(0, 0, 0, 181_000))
        assertFalse(EndpointRefresh.due(0, 0, 150_000, 200_000))
        val a = Ip.parse("10.0.0.1")!!; val b = Ip.parse("10.0.0.2")!!; val v6 = Ip.parse("fd00::1")!!
        // A current address still among the results is kept; with no current address, an IPv4
        // result is expected ahead of an IPv6 one.
        assertEquals(b, EndpointRefresh.choose(b, listOf(a, b)))
        assertEquals(a, EndpointRefresh.choose(null, listOf(v6, a)))
        // IPv6 literals are expected in brackets and in their uncompressed form.
        assertEquals("[fd00:0:0:0:0:0:0:1]:5", EndpointRefresh.literal(v6, 5))
    }

    @Test
    fun formatting() {
        // Sizes step by 1024: 1 536 shows as 1.5 kB, and 15 360 shows as 15 kB with no decimal.
        assertEquals("999 B", Format.bytes(999))
        assertEquals("1.5 kB", Format.bytes(1_536))
        assertEquals("15 kB", Format.bytes(15_360))
        // 12 000 000 bytes per second times 8 gives 96 Mbit/s.
        assertEquals("96 Mbit/s", Format.bitrate(12_000_000))
        // 187 s is 3:07, and hours are not folded into days, so 90 000 s is 25:00:00.
        assertEquals("3:07", Format.duration(187))
        assertEquals("25:00:00", Format.duration(90_000))
        // 150 s is expected to show as 2 min, with whole minutes rounded down.
        assertEquals("2 min", Format.ago(150))
    }

    @Test
    fun postureRules() {
        val check = { s: Posture.Status -> Posture.Check(Posture.Id.FIREWALL, s) }
        fun report(vararg s: Posture.Status) = Posture.Report(platform = "linux", appVersion = "1", osName = "x", osVersion = "y",
            collectedAt = "t", checks = s.map(check))
        // The level is expected to be the worst check, with FAIL above WARN above OK. UNKNOWN
        // checks do not pull an otherwise OK report down, and a report with no checks is UNKNOWN.
        assertEquals(Posture.Status.FAIL, report(Posture.Status.OK, Posture.Status.FAIL, Posture.Status.WARN).level)
        assertEquals(Posture.Status.UNKNOWN, report().level)
        assertEquals(Posture.Status.OK, report(Posture.Status.OK, Posture.Status.UNKNOWN).level)
        val dirty = report(Posture.Status.OK).copy(osName = "Lin\"ux\u0001", checks = listOf(check(Posture.Status.OK), check(Posture.Status.FAIL),
            Posture.Check("made_up", Posture.Status.FAIL)))
        // Quotes and control characters are expected to be stripped from text. A second check with
        // the same id and a check with an unknown id are both removed, leaving one.
        assertEquals("Linux", dirty.sanitized().osName)
        assertEquals(1, dirty.sanitized().checks.size)
        assertEquals(Posture.Status.UNKNOWN, Posture.Report.unavailable("boom").level)
        // Patch age is counted in days against an epoch-day value for now, and a date after now
        // gives null.
        assertEquals(Posture.Status.WARN, Posture.patchStatus(Posture.patchAgeDays("2026-01-01", Posture.epochDays(2026, 5, 1))))
        assertNull(Posture.patchAgeDays("2027-01-01", Posture.epochDays(2026, 5, 1)))
        assertEquals(0L, Posture.epochDays(1970, 1, 1))
    }

    @Test
    fun periodBuckets() {
        val b = PeriodStats.buckets(
            listOf(PeriodStats.Span(0, 100_000, 1000, 100), PeriodStats.Span(150_000, 0, 0, 0)),
            listOf(50_000, 160_000), listOf(0, 60_000, 200_000), now = 180_000,
        )
        // Only connected time counts. The first span covers 0 to 100 000 ms, and the open second
        // span runs from 150 000 to now. The second bucket therefore holds 40 s plus 30 s, and the
        // rx of 1 000 over 100 s is split by time, giving 600 to the first bucket.
        assertEquals(listOf(60L, 70L), b.map { it.seconds })
        assertEquals(600L, b[0].rx)
        assertEquals(listOf(1, 1), b.map { it.sessions })
        // Each outage time, 50 000 and 160 000, falls in a different bucket.
        assertEquals(listOf(1, 1), b.map { it.outages })
        assertEquals(130L, PeriodStats.total(b).seconds)
    }
}
