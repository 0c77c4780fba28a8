package swiss.cybetower.connect.core

/**
 * Aggregates sessions and outages into the windows between consecutive boundaries: total online
 * seconds, rx/tx and counts of the sessions that started and the outages that fired in each window.
 * A session belongs to a window by its start time; time and traffic are attributed proportionally
 * for the span that falls inside it. An open session (end of 0) ends at the given now.
 */
object PeriodStats {

    data class Span(val start: Long, val end: Long, val rx: Long, val tx: Long)

    data class Bucket(
        val start: Long, val end: Long, val seconds: Long, val rx: Long, val tx: Long,
        val sessions: Int, val outages: Int,
    )

    fun buckets(
        spans: List<Span>, outageTimes: List<Long>, boundaries: List<Long>, now: Long,
    ): List<Bucket> {
        require(boundaries.size >= 2 && boundaries.zipWithNext().all { (a, b) -> a < b }) {
            "boundaries must increase"
        }
        return boundaries.zipWithNext().map { (lo, hi) ->
            var ms = 0L
            var rx = 0.0
            var tx = 0.0
            var sessions = 0
            for (s in spans) {
                // A session with end 0 is still open and counts up to now.
                val end = if (s.end == 0L) now else s.end
                if (end <= s.start) continue
                // The session count goes by start time alone, so a session overlapping several
                // windows is counted only in the one it started in.
                if (s.start in lo until hi) sessions++
                val overlap = minOf(end, hi) - maxOf(s.start, lo)
                if (overlap <= 0) continue
                ms += overlap
                // Traffic is split by time share: a 100 s session with 40 s in this window gives
                // it 40% of rx and tx.
                val share = overlap.toDouble() / (end - s.start)
                rx += s.rx * share
                tx += s.tx * share
            }
            // Overlap is summed in milliseconds and truncated to whole seconds only once per
            // window.
            Bucket(
                lo, hi, ms / 1000, rx.toLong(), tx.toLong(), sessions,
                outageTimes.count { it in lo until hi },
            )
        }
    }

    fun total(buckets: List<Bucket>) = Bucket(
        buckets.firstOrNull()?.start ?: 0, buckets.lastOrNull()?.end ?: 0,
        buckets.sumOf { it.seconds }, buckets.sumOf { it.rx }, buckets.sumOf { it.tx },
        buckets.sumOf { it.sessions }, buckets.sumOf { it.outages },
    )
}
