/*
 * Turns byte counts, rates and second counts into short display strings using thousand-based steps
 * and half-up rounding. The size formatters divide by 1000 until the value drops below 1000 or the
 * largest unit is reached, then show one decimal below 10 and none above.
 */
package swiss.cybetower.connect.core

/**
 * Plain human formatting.
 */
object Format {

    private val UNITS = arrayOf("B", "kB", "MB", "GB", "TB")

    /** 1 536 -> "1.5 kB". Decimal units. */
    fun bytes(n: Long): String {
        if (n < 1000) return "$n B"
        var value = n.toDouble()
        var unit = 0
        // The cap stops at TB, so larger values print above 1000 TB.
        while (value >= 1000.0 && unit < UNITS.size - 1) {
            value /= 1000.0
            unit++
        }
        // Example: 1536 becomes 1.536, giving "1.5 kB"; 15360 becomes 15.36, giving "15 kB".
        val decimals = if (value < 10.0) 1 else 0
        return "${round(value, decimals)} ${UNITS[unit]}"
    }

    /** Bytes per second: "1.2 MB/s". */
    fun rate(bytesPerSecond: Long): String = "${bytes(bytesPerSecond)}/s"

    /** Bytes per second shown as bits: "96 Mbit/s". */
    fun bitrate(bytesPerSecond: Long): String {
        // Converting to bits before the threshold means 125 B/s (1000 bits) shows as "1.0 kbit/s".
        val bits = bytesPerSecond * 8
        if (bits < 1000) return "$bits bit/s"
        var value = bits.toDouble()
        var unit = 0
        val units = arrayOf("bit/s", "kbit/s", "Mbit/s", "Gbit/s")
        while (value >= 1000.0 && unit < units.size - 1) {
            value /= 1000.0
            unit++
        }
        return "${round(value, if (value < 10.0) 1 else 0)} ${units[unit]}"
    }

    /** Elapsed session time: "3:07", "1:02:44". */
    fun duration(seconds: Long): String {
        // Negative input is clamped, so it prints "0:00".
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "$h:${pad(m)}:${pad(sec)}" else "$m:${pad(sec)}"
    }

    /** "3 s", "2 min", "5 h". */
    fun ago(seconds: Long): String = when {
        // Integer division truncates: 119 seconds gives "1 min".
        seconds < 60 -> "$seconds s"
        seconds < 3600 -> "${seconds / 60} min"
        else -> "${seconds / 3600} h"
    }

    private fun pad(n: Long): String = if (n < 10) "0$n" else "$n"

    private fun round(v: Double, decimals: Int): String {
        if (decimals == 0) return (v + 0.5).toLong().toString()
        // Example: 9.96 scales to 100, giving "10.0".
        val scaled = ((v * 10) + 0.5).toLong()
        return "${scaled / 10}.${scaled % 10}"
    }
}
