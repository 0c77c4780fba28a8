package swiss.cybetower.connect.core.store

import java.io.File
import swiss.cybetower.connect.core.TunnelName

/**
 * Connection event log — one small tab-separated file per tunnel. Most recent [MAX] entries are kept.
 */
class EventLog(private val dir: File) {
    init {
        dir.mkdirs()
    }

    fun list(name: String): List<TunnelEvent> {
        val f = file(name)
        if (!f.exists()) return emptyList()
        return f.readLines().mapNotNull { line ->
            val p = line.split('\t')
            if (p.size < 3) return@mapNotNull null
            // Lines whose time or duration fails to parse as a number are skipped instead of
            // failing the whole list.
            runCatching { TunnelEvent(p[0].toLong(), p[1], p[2].toLong()) }.getOrNull()
        }
    }

    fun add(name: String, event: TunnelEvent) {
        // Appends by reading the whole log and rewriting it through a temp file, so an interrupted
        // write leaves the old log in place. With 500 entries, the oldest one is dropped.
        val updated = (list(name) + event).takeLast(MAX)
        val out = File(dir, "$name.tmp")
        out.writeText(updated.joinToString("\n") { "${it.atMillis}\t${it.type}\t${it.durationMillis}" } + "\n")
        out.renameTo(file(name))
    }

    fun delete(name: String) {
        file(name).delete()
    }

    fun rename(old: String, new: String) {
        val f = file(old)
        if (f.exists()) f.renameTo(file(new))
    }

    /** The log's raw non-blank lines. */
    fun rawLines(name: String): List<String> {
        val f = file(name)
        return (if (f.exists()) f.readLines() else emptyList()).filter { it.isNotBlank() }
    }

    /** Writes the most recent [MAX] lines; nothing to copy, nothing changes. */
    fun writeRawLines(name: String, lines: List<String>) {
        if (lines.isNotEmpty()) {
            // This write goes straight to the file with no temp file, so an empty list never
            // clears the log.
            file(name).writeText(lines.takeLast(MAX).joinToString("\n") + "\n")
        }
    }

    /**
     * Drops entries older than [cutoffMillis], rewriting the file only if the cutoff removes something.
     */
    fun prune(name: String, cutoffMillis: Long) {
        val entries = list(name)
        val kept = entries.filter { it.atMillis >= cutoffMillis }
        // If nothing is older than the cutoff, the file is left untouched.
        if (kept.size == entries.size) return
        val out = File(dir, "$name.tmp")
        out.writeText(kept.joinToString("\n") { "${it.atMillis}\t${it.type}\t${it.durationMillis}" } + "\n")
        out.renameTo(file(name))
    }

    /** Outage events (net lost or server silent) whose time falls in [from..to]. */
    fun outagesBetween(name: String, from: Long, to: Long): Int =
        list(name).count {
            // The range is inclusive at both ends.
            it.atMillis in from..to &&
                (it.type == NET_LOST || it.type == SERVER_SILENT)
        }

    private fun file(name: String): File {
        // Every path goes through this check, so an invalid tunnel name throws before any file is
        // touched.
        require(TunnelName.isValid(name))
        return File(dir, "$name.events")
    }

    companion object {
        const val MAX = 500

        /** Event types. */
        const val NET_LOST = "net_lost"
        const val NET_BACK = "net_back"
        const val SERVER_SILENT = "server_silent"
        const val SERVER_BACK = "server_back"
    }
}
