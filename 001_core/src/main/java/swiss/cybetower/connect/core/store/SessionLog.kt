package swiss.cybetower.connect.core.store

import java.io.File
import swiss.cybetower.connect.core.TunnelName

/**
 * Per-tunnel session history, persisted one file per tunnel as a single snapshot (rewritten through a temp file),
 * trimmed to [MAX] entries. [open] records a fresh bring-up and [update] fills in byte counters and the eventual
 * [Session.endMillis].
 */
class SessionLog(private val dir: File) {

    init {
        dir.mkdirs()
    }

    /** All parseable sessions for [name] in file order; empty if none were recorded. */
    fun list(name: String): List<Session> {
        val f = file(name)
        if (!f.exists()) return emptyList()
        return f.readLines().mapNotNull { line ->
            val c = line.split('\t')
            // Lines with fewer than five fields or non-numeric counters are skipped rather than
            // failing the whole list.
            if (c.size < 5) null else runCatching {
                Session(c[0].toLong(), c[1].toLong(), c[2].toLong(), c[3].toLong(), c[4])
            }.getOrNull()
        }
    }

    /** Record a fresh bring-up; closes any session still open left by an unclean stop. */
    fun open(name: String, startMillis: Long, reason: String) {
        // Stale sessions are closed before the new one is appended, so at most one session is open
        // after this.
        val closed = closeStale(list(name), startMillis)
        write(name, closed + Session(startMillis, 0, 0, 0, reason))
    }

    /** Fill in counters (and an end + close reason, when shutting down) on the current open session. */
    fun update(name: String, rxBytes: Long, txBytes: Long, endMillis: Long = 0, reason: String? = null) {
        val all = list(name).toMutableList()
        // Only the most recent open session is updated; with none open (nothing recorded, or
        // already closed) the call is a no-op.
        val last = all.indexOfLast { it.open }
        if (last < 0) return
        val s = all[last]
        all[last] = s.copy(endMillis = endMillis, rxBytes = rxBytes, txBytes = txBytes, reason = reason ?: s.reason)
        write(name, all)
    }

    /** Reasons a session can end with. Free-form on disk; these are the values the codebase writes. */
    companion object {
        /** Maximum number of sessions kept per tunnel (the most recent). */
        const val MAX = 200

        const val REASON_USER = "user"
        const val REASON_RESTORE = "restore"
        const val REASON_INTERRUPTED = "interrupted"
        const val REASON_DELETED = "deleted"
    }

    /** Delete a tunnel's session history. */
    fun delete(name: String) { file(name).delete() }

    /** Move a tunnel's session history to a new name. */
    fun rename(old: String, new: String) {
        val f = file(old)
        if (f.exists()) f.renameTo(file(new))
    }

    /** This log file's non-blank lines as stored. */
    fun rawLines(name: String): List<String> {
        val f = file(name)
        return if (f.exists()) f.readLines().filter { it.isNotBlank() } else emptyList()
    }

    /** Restore raw session lines for a tunnel; an empty list leaves the file untouched. */
    fun writeRawLines(name: String, lines: List<String>) {
        if (lines.isEmpty()) return
        // Unlike write, this writes the log directly without the temp file, still capped at MAX
        // lines.
        file(name).writeText(lines.takeLast(MAX).joinToString("\n") + "\n")
    }

    /**
     * Drop this tunnel's sessions whose end predates [cutoffMillis]. Open (unended) sessions are kept.
     */
    fun prune(name: String, cutoffMillis: Long) {
        val all = list(name)
        val kept = all.filter { it.open || it.endMillis >= cutoffMillis }
        if (kept.size != all.size) write(name, kept)
    }

    /** Close any open-ended session by stamping its end near its start (it never got a clean stop). */
    private fun closeStale(all: List<Session>, now: Long): List<Session> = all.map { s ->
        if (s.open) s.copy(endMillis = if (s.startMillis < now) s.startMillis else now, reason = REASON_INTERRUPTED) else s
    }

    private fun write(name: String, sessions: List<Session>) {
        val tmp = File(dir, "$name.tmp")
        // takeLast keeps the newest MAX entries, so with 201 sessions the oldest one is dropped on
        // this write.
        tmp.writeText(sessions.takeLast(MAX).joinToString("\n") {
            "${it.startMillis}\t${it.endMillis}\t${it.rxBytes}\t${it.txBytes}\t${it.reason}"
        } + "\n")
        // Readers never see a half-written log: the snapshot goes to a temp file first and only
        // then takes the log's name.
        tmp.renameTo(file(name))
    }

    private fun file(name: String): File {
        // Rejects names that fail TunnelName.isValid before any path is built from them.
        require(TunnelName.isValid(name))
        return File(dir, "$name.log")
    }
}
