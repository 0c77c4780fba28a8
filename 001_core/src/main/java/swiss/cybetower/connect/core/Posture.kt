package swiss.cybetower.connect.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Device posture models and their wire codec. Every check is best-effort and
 * degrades to `UNKNOWN`; the report is versioned via [Report.schema].
 */
object Posture {

    /**
     * Encoded into every report by default, because the shared Json sets encodeDefaults.
     */
    const val SCHEMA = 1

    /** Identity / display tokens are clamped to this many chars to bound report size. */
    const val MAX_DETAIL = 64

    /** Keep printable ASCII only, minus quotes and backslashes, then trim and clamp. */
    fun token(v: String, max: Int): String =
        v
            .filter { it >= ' ' && it < '\u007f' && it != '"' && it != '\\' }
            .trim()
            .take(max)

    /**
     * Age in days of an OS-reported patch date `yyyy-MM-dd`, relative to [todayEpochDays].
     * Unparseable input or a patch date in the future (bad device clock) yields null.
     */
    fun patchAgeDays(patchDate: String, todayEpochDays: Long): Long? {
        // Only the shape is checked, so an out-of-range month or day such as 13 or 40 still yields
        // a number instead of null.
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").matchEntire(patchDate.trim()) ?: return null
        val (y, mo, d) = m.destructured
        // A patch date later than today gives a negative age, which becomes null and so reads as
        // UNKNOWN rather than fresh.
        return (todayEpochDays - epochDays(y.toInt(), mo.toInt(), d.toInt())).takeIf { it >= 0L }
    }

    /**
     * Severity + "could we actually read this?" in one axis. [UNKNOWN] never raises
     * the report level; only what could be observed is penalised.
     */
    @Serializable
    enum class Status {
        @SerialName("ok") OK,
        @SerialName("warn") WARN,
        @SerialName("fail") FAIL,
        @SerialName("unknown") UNKNOWN,
    }

    /** Canonical check ids. */
    object Id {
        const val OS_SUPPORTED = "os_supported"
        const val OS_UPDATES = "os_updates"
        const val DISK_ENCRYPTION = "disk_encryption"
        const val SCREEN_LOCK = "screen_lock"
        const val FIREWALL = "firewall"
        const val ANTIVIRUS = "antivirus"
        const val SECURE_BOOT = "secure_boot"
        const val ROOT = "root"
        const val DEV_MODE = "developer_mode"
        const val APP_UP_TO_DATE = "app_up_to_date"

        val ALL = setOf(
            OS_SUPPORTED, OS_UPDATES, DISK_ENCRYPTION, SCREEN_LOCK, FIREWALL,
            ANTIVIRUS, SECURE_BOOT, ROOT, DEV_MODE, APP_UP_TO_DATE,
        )
    }

    @Serializable
    data class Check(
        val id: String,
        val status: Status,
        val detail: String = "",
    )

    @Serializable
    data class Report(
        val schema: Int = SCHEMA,
        val platform: String,
        @SerialName("app_version") val appVersion: String,
        @SerialName("os_name") val osName: String,
        @SerialName("os_version") val osVersion: String,
        @SerialName("collected_at") val collectedAt: String,
        val checks: List<Check>,
    ) {
        /** Worst actionable status, ignoring [Status.UNKNOWN] (never raises severity). */
        val level: Status
            get() = when {
                // FAIL outranks WARN, and any observed status outranks UNKNOWN, so one failing
                // check sets the whole level.
                checks.any { it.status == Status.FAIL } -> Status.FAIL
                checks.any { it.status == Status.WARN } -> Status.WARN
                // An empty check list also lands here, because `all` is true on an empty list.
                checks.all { it.status == Status.UNKNOWN } -> Status.UNKNOWN
                else -> Status.OK
            }

        /**
         * Emits the report unchanged, so strings and details that sanitized would clamp pass
         * through as given.
         */
        fun toJson(): String = json.encodeToString(serializer(), this)

        /**
         * Defensive copy for sending to the server: strips and clamps the report's
         * strings and each check's free-text `detail` like [token], drops unknown ids,
         * keeps one check per id and bounds the list.
         *
         * This is separate from [toJson], which emits the report unchanged.
         */
        fun sanitized(): Report = copy(
            platform = token(platform, 16),
            appVersion = token(appVersion, 32),
            osName = token(osName, 32),
            osVersion = token(osVersion, 48),
            collectedAt = token(collectedAt, 40),
            checks = checks
                .filter { it.id in Id.ALL }       // keep known ids only
                .distinctBy { it.id }             // one per id
                .take(Id.ALL.size)                // bound the list
                .map { it.copy(detail = token(it.detail, MAX_DETAIL)) },
        )

        /** [sanitized] as a `JsonElement`. */
        fun forEnrollment(): JsonElement = json.encodeToJsonElement(serializer(), sanitized())

        /** [sanitized] as JSON text. */
        fun forEnrollmentText(): String = json.encodeToString(serializer(), sanitized())

        companion object {
            /** A report with no checks, for when collecting failed; [reason] says why. */
            fun unavailable(reason: String) = Report(
                platform = "unknown",
                appVersion = "",
                osName = "unavailable",
                osVersion = reason,
                collectedAt = java.time.Instant.now().toString(),
                checks = emptyList(),
            )
        }

        /** Human-readable listing. */
        fun describe(): String {
            val sb = StringBuilder()
            sb.append("posture: v$schema $platform $osName $osVersion app $appVersion level=${level.name.lowercase()}\n")
            for (c in checks) {
                val detail = if (c.detail.isNotEmpty()) " (${c.detail})" else ""
                sb.append("  ${c.id}: ${c.status.name.lowercase()}$detail\n")
            }
            return sb.toString()
        }
    }

    /** Shared so both the self-log (`toJson`) and the enrollment serialization agree. */
    private val json = Json { encodeDefaults = true; explicitNulls = false }

    /**
     * OS-update freshness rule over an age in days:
     *  • null (unobservable) → [Status.UNKNOWN]
     *  • age  > 180 days     → [Status.FAIL]
     *  • age  >  90 days     → [Status.WARN]
     *  • else                → [Status.OK]
     */
    fun patchStatus(ageDays: Long?): Status = when {
        ageDays == null -> Status.UNKNOWN
        // At 181 days the status is FAIL; exactly 180 days is still WARN, and 91 days is the first
        // WARN.
        ageDays > 180L -> Status.FAIL
        ageDays > 90L -> Status.WARN
        else -> Status.OK
    }

    /** UTC civil date → epoch days (`days_from_civil`), integer math only. */
    fun epochDays(y: Int, m: Int, d: Int): Long {
        // January and February count as the end of the previous year, so the leap day needs no
        // special case.
        val yy = if (m <= 2) y - 1 else y
        // Floors the division for negative years so the era index stays correct before year 0;
        // Kotlin's `/` truncates toward zero.
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400
        // Maps March..February to 0..11 so the leap day falls last in the shifted year; e.g. March
        // 1 gives (153*0+2)/5+1-1 = 0 and January 1 gives (153*10+2)/5 = 306.
        val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // Each 400-year era has 146097 days, and 719468 shifts the 0000-03-01 origin to
        // 1970-01-01, so epochDays(1970, 1, 1) is 0.
        return era * 146097L + doe - 719468L
    }
}
