/*
 * Builds a device posture report for the running desktop. collect picks an operating-system branch
 * from the platform key, and that branch runs system commands or reads files through run. Small
 * public parse functions then turn each raw text into a Posture.Check with an id, a status and an
 * optional detail. Each branch returns a Triple of OS name, version string and checks, and collect
 * appends one app-version check before wrapping everything in a Posture.Report. The parse
 * functions take plain strings (and a date for hotfixAge), so they can be called without touching
 * the system; where a command gives no output, most checks fall back to UNKNOWN.
 */
package swiss.cybetower.connect.desktop

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import swiss.cybetower.connect.core.Posture

/**
 * Desktop posture collection. Each OS branch gathers raw system facts
 * (registry, command output, files) and a matching *parse* function turns
 * them into [Posture.Check]s.
 *
 * Checks that cannot be verified are reported as [Posture.Status.UNKNOWN].
 */
object PostureDesktop {

    /**
     * Used only through parseToJsonElement, which builds an element tree; ignoreUnknownKeys does
     * not change how that tree is built.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * privileged is read only on Windows, where its "bitlocker" and "secure_boot" entries become
     * the disk-encryption and Secure Boot checks. A non-null latest is treated as a newer release
     * being known.
     */
    fun collect(
        appVersion: String,
        updateCheckOn: Boolean,
        latest: Updates.Available?,
        privileged: Map<String, String>? = null,
    ): Posture.Report {
        // A null key becomes "unknown" and takes the else branch below, which yields the JVM's
        // os.name and os.version with no OS checks, so the report then holds only the app check.
        val platform = Updates.platformKey() ?: "unknown"

        val (osName, osVersion, checks) =
            when (platform) {
                "windows" -> windows(privileged)
                "macos" -> macos()
                "linux" -> linux()
                else -> Triple(
                    System.getProperty("os.name") ?: "?",
                    System.getProperty("os.version") ?: "?",
                    emptyList(),
                )
            }

        // App-version check is platform-independent: compare what we know
        // about the latest release against this build. With update checks
        // off the result is unknown.
        val appCheck = when {
            // Tested first, so a non-null latest is ignored when update checks are off.
            !updateCheckOn -> Posture.Check("app_up_to_date", Posture.Status.UNKNOWN)
            // The detail here is the newer release's version, not the running one; only with no
            // newer release known is appVersion reported as OK.
            latest != null -> Posture.Check(
                "app_up_to_date",
                Posture.Status.WARN,
                latest.version,
            )

            else -> Posture.Check("app_up_to_date", Posture.Status.OK, appVersion)
        }

        // collectedAt is the current instant cut to whole seconds, so its ISO string has no
        // fraction; the app check is always the last entry in checks.
        return Posture.Report(
            platform = platform,
            appVersion = appVersion,
            osName = osName,
            osVersion = osVersion,
            collectedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
            checks = checks + appCheck,
        )
    }

    // -- Windows ----------------------------------------------------------

    private fun windows(privileged: Map<String, String>?): Triple<String, String, List<Posture.Check>> {
        // Queried once; the three regValue calls below parse this same output, and a failed query
        // leaves it null so every lookup yields null.
        val reg = run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion")
        // A missing or non-numeric CurrentBuild gives null, which windowsSupport reports as
        // UNKNOWN.
        val build = regValue(reg, "CurrentBuild")?.toIntOrNull()
        val display = regValue(reg, "DisplayVersion").orEmpty()
        // The name follows the build number, not ProductName, so build 22631 reports "Windows 11"
        // whatever ProductName says.
        val name = if (build != null && build >= 22000) {
            "Windows 11"
        } else {
            regValue(reg, "ProductName") ?: "Windows"
        }
        // Check order: os_supported, antivirus, firewall, os_updates, disk_encryption,
        // secure_boot.
        val checks = buildList {
            add(windowsSupport(build))
            // antivirus parses only output that is not blank; a failed or silent PowerShell run
            // (see ps) becomes UNKNOWN without parsing.
            add(
                ps(
                    "Get-CimInstance -Namespace root/SecurityCenter2 " +
                        "-ClassName AntiVirusProduct | " +
                        "Select-Object displayName,productState | ConvertTo-Json",
                )?.let(::antivirus) ?: Posture.Check("antivirus", Posture.Status.UNKNOWN),
            )
            add(
                ps("Get-NetFirewallProfile | Select-Object Name,Enabled | ConvertTo-Json")
                    ?.let(::firewallProfiles) ?: Posture.Check("firewall", Posture.Status.UNKNOWN),
            )
            // Sorts hotfixes newest first and prints only the newest InstalledOn as yyyy-MM-dd,
            // which hotfixAge compares against today.
            add(
                ps(
                    "Get-HotFix | Sort-Object InstalledOn -Descending | " +
                        "Select-Object -First 1 -ExpandProperty InstalledOn | " +
                        "ForEach-Object { \$_.ToString('yyyy-MM-dd') }",
                )?.let { hotfixAge(it, LocalDate.now()) }
                    ?: Posture.Check("os_updates", Posture.Status.UNKNOWN),
            )
            // When privileged is null or lacks the key, onOffCheck gets null and returns UNKNOWN.
            add(onOffCheck("disk_encryption", privileged?.get("bitlocker"), "BitLocker"))
            add(onOffCheck("secure_boot", privileged?.get("secure_boot"), "Secure Boot"))
        }
        // For example, display "23H2" and build 22631 give "23H2 build 22631"; with both missing
        // the version is an empty string.
        val version = listOfNotNull(
            display.takeIf { it.isNotEmpty() },
            build?.let { "build $it" },
        ).joinToString(" ")
        return Triple(name, version, checks)
    }

    /** Win11 starts at build 22000; Win10 22H2 (build 19045) is in ESU. */
    fun windowsSupport(build: Int?): Posture.Check {
        // Null reaches here when CurrentBuild is absent or not an integer.
        if (build == null) {
            return Posture.Check("os_supported", Posture.Status.UNKNOWN)
        }
        // Thresholds are tested from high to low: 22631 gives OK, 19045 gives WARN, and 19044
        // gives FAIL with detail "build 19044".
        return when {
            build >= 22000 -> Posture.Check("os_supported", Posture.Status.OK, "Windows 11")
            build >= 19045 -> Posture.Check(
                "os_supported",
                Posture.Status.WARN,
                "Windows 10 22H2: support ended 14.10.2025 (ESU only)",
            )

            else -> Posture.Check("os_supported", Posture.Status.FAIL, "build $build")
        }
    }

    /**
     * productState bitfield: the 0xF000 nibble is 0x1000 when the product is
     * on, the 0xF0 nibble is 0 when its definitions are up to date.
     * A product that is on with outdated definitions is a WARN.
     */
    fun antivirus(jsonText: String): Posture.Check {
        // Text that is not JSON, such as an error PowerShell printed, says nothing of the products.
        if (runCatching { json.parseToJsonElement(jsonText) }.isFailure) {
            // Tested before elements(), which would turn bad JSON into an empty list and so into a
            // "none registered" FAIL.
            return Posture.Check("antivirus", Posture.Status.UNKNOWN)
        }
        // Entries that are not objects or lack an integer productState are dropped; each kept one
        // becomes (name, on, definitions current). For example, 397568 is 0x61100: masked with
        // 0xF000 it gives 0x1000, so on, and masked with 0xF0 it gives 0, so current.
        val products = elements(jsonText).mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val state = obj["productState"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            val name = obj["displayName"]?.jsonPrimitive?.content ?: "?"
            Triple(name, state and 0xF000 == 0x1000, state and 0xF0 == 0)
        }
        // Reached only with valid JSON that holds no usable product, such as an empty array.
        if (products.isEmpty()) {
            return Posture.Check("antivirus", Posture.Status.FAIL, "none registered")
        }
        // One product that is on and current is enough for OK, even if others are off.
        products.firstOrNull { it.second && it.third }?.let {
            return Posture.Check("antivirus", Posture.Status.OK, it.first)
        }
        products.firstOrNull { it.second }?.let {
            return Posture.Check(
                "antivirus",
                Posture.Status.WARN,
                "${it.first}: definitions out of date",
            )
        }
        // Every product is off here; the detail lists all names, e.g. "A, B: off".
        return Posture.Check(
            "antivirus",
            Posture.Status.FAIL,
            products.joinToString { it.first } + ": off",
        )
    }

    /** Enabled may come as a boolean or as 1/0. */
    fun firewallProfiles(jsonText: String): Posture.Check {
        // Entries without a usable Enabled are dropped. Integers count as on only when equal to 1,
        // so 0 or 2 both mean off.
        val profiles = elements(jsonText).mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val prim = obj["Enabled"]?.jsonPrimitive ?: return@mapNotNull null
            val enabled = prim.booleanOrNull ?: (prim.intOrNull?.let { it == 1 })
                ?: return@mapNotNull null
            (obj["Name"]?.jsonPrimitive?.content ?: "?") to enabled
        }
        // Unparsable or empty output is UNKNOWN here, whereas antivirus fails on an empty list.
        if (profiles.isEmpty()) {
            return Posture.Check("firewall", Posture.Status.UNKNOWN)
        }
        // For example, Domain on with Private and Public off gives WARN "off: Private, Public";
        // all three off gives FAIL.
        val off = profiles.filter { !it.second }.map { it.first }
        return when {
            off.isEmpty() -> Posture.Check("firewall", Posture.Status.OK)
            off.size == profiles.size -> Posture.Check("firewall", Posture.Status.FAIL, "all profiles off")
            else -> Posture.Check(
                "firewall",
                Posture.Status.WARN,
                "off: " + off.joinToString(),
            )
        }
    }

    /** Newest installed update: WARN past 60 days, FAIL past 120. */
    fun hotfixAge(date: String, today: LocalDate): Posture.Check {
        // Only the first ten characters are parsed, so a trailing time part is ignored; text not
        // starting with an ISO date gives UNKNOWN.
        val installed = runCatching { LocalDate.parse(date.trim().take(10)) }.getOrNull()
            ?: return Posture.Check("os_updates", Posture.Status.UNKNOWN)
        // A future install date makes this negative, which falls to OK.
        val days = ChronoUnit.DAYS.between(installed, today)
        // Bounds are exclusive: 60 days is OK, 61 is WARN, 120 is WARN, and 121 is FAIL.
        val status = when {
            days > 120 -> Posture.Status.FAIL
            days > 60 -> Posture.Status.WARN
            else -> Posture.Status.OK
        }
        return Posture.Check("os_updates", status, "last update $installed")
    }

    /** Maps an "on"/"off" value to OK/FAIL; anything else is unknown. */
    private fun onOffCheck(id: String, value: String?, what: String): Posture.Check = when (value) {
        "on" -> Posture.Check(id, Posture.Status.OK, what)
        "off" -> Posture.Check(id, Posture.Status.FAIL, "$what off")
        else -> Posture.Check(id, Posture.Status.UNKNOWN)
    }

    /** One line of `reg query`: "    CurrentBuild     REG_SZ    22631". */
    fun regValue(regOutput: String?, name: String): String? = regOutput
        ?.lineSequence()
        ?.map { it.trim() }
        ?.firstOrNull { it.startsWith("$name ") }
        ?.split(Regex("\\s+"), limit = 3)
        ?.getOrNull(2)
        ?.trim()

    // -- macOS --------------------------------------------------------------

    private fun macos(): Triple<String, String, List<Posture.Check>> {
        // Empty if sw_vers fails, which macSupport then reports as UNKNOWN.
        val version = run("sw_vers", "-productVersion")?.trim().orEmpty()
        // On macOS the secure_boot id carries SIP and Gatekeeper state; csrutil and spctl both run
        // even if one fails, and each may be null.
        val checks = listOf(
            macSupport(version),
            run("fdesetup", "status")?.let(::fileVault)
                ?: Posture.Check("disk_encryption", Posture.Status.UNKNOWN),
            run(
                "/usr/libexec/ApplicationFirewall/socketfilterfw",
                "--getglobalstate",
            )?.let(::macFirewall) ?: Posture.Check("firewall", Posture.Status.UNKNOWN),
            macIntegrity(run("csrutil", "status"), run("spctl", "--status")),
            // OS updates are not probed on macOS.
            Posture.Check("os_updates", Posture.Status.UNKNOWN),
        )
        return Triple("macOS", version, checks)
    }

    /** Major 14 and later is OK, 13 is a warning, older fails. */
    fun macSupport(version: String): Posture.Check {
        // The major version is the text before the first dot, so "13.6.1" gives 13 and WARN; a
        // bare "14" also parses.
        val major = version.substringBefore('.').toIntOrNull()
            ?: return Posture.Check("os_supported", Posture.Status.UNKNOWN)
        return when {
            major >= 14 -> Posture.Check("os_supported", Posture.Status.OK, "macOS $version")
            major == 13 -> Posture.Check("os_supported", Posture.Status.WARN, "macOS $version")
            else -> Posture.Check("os_supported", Posture.Status.FAIL, "macOS $version")
        }
    }

    /**
     * Case-insensitive substring match on fdesetup output; text with neither phrase, such as an
     * error, is UNKNOWN.
     */
    fun fileVault(out: String): Posture.Check = when {
        out.contains("FileVault is On", true) -> Posture.Check(
            "disk_encryption",
            Posture.Status.OK,
            "FileVault",
        )

        out.contains("FileVault is Off", true) -> Posture.Check(
            "disk_encryption",
            Posture.Status.FAIL,
            "FileVault off",
        )

        else -> Posture.Check("disk_encryption", Posture.Status.UNKNOWN)
    }

    fun macFirewall(out: String): Posture.Check = when {
        // OK needs "enabled" with no "disabled" anywhere, so output mentioning both is treated as
        // off and gives WARN.
        Regex("enabled", RegexOption.IGNORE_CASE).containsMatchIn(out) && !out.contains("disabled", true) ->
            Posture.Check("firewall", Posture.Status.OK)

        out.contains("disabled", true) -> Posture.Check(
            "firewall",
            Posture.Status.WARN,
            "application firewall off",
        )

        else -> Posture.Check("firewall", Posture.Status.UNKNOWN)
    }

    /** SIP or Gatekeeper off is a FAIL; both on is OK. */
    fun macIntegrity(csrutil: String?, spctl: String?): Posture.Check {
        // Tri-state: true for on, false for off, null for missing output or neither phrase. The
        // enabled phrases are tested first, so ": enabled" with some other line saying disabled
        // still counts as on.
        val sipOn = csrutil?.let {
            when {
                it.contains("enabled.", true) || it.contains(": enabled", true) -> true
                it.contains("disabled", true) -> false
                else -> null
            }
        }
        val gatekeeperOn = spctl?.let {
            when {
                it.contains("assessments enabled", true) -> true
                it.contains("disabled", true) -> false
                else -> null
            }
        }
        // One definite off is enough to FAIL even if the other is unknown; SIP off with Gatekeeper
        // null gives FAIL "SIP off".
        if (sipOn == false || gatekeeperOn == false) {
            val parts = buildList {
                if (sipOn == false) add("SIP off")
                if (gatekeeperOn == false) add("Gatekeeper off")
            }
            return Posture.Check("secure_boot", Posture.Status.FAIL, parts.joinToString(", "))
        }
        // OK needs both confirmed on; any remaining null gives UNKNOWN.
        return if (sipOn == true && gatekeeperOn == true) {
            Posture.Check("secure_boot", Posture.Status.OK, "SIP + Gatekeeper")
        } else {
            Posture.Check("secure_boot", Posture.Status.UNKNOWN)
        }
    }

    // -- Linux --------------------------------------------------------------

    private fun linux(): Triple<String, String, List<Posture.Check>> {
        // A missing or unreadable os-release gives empty text, so the name falls back to "Linux"
        // and the version to empty.
        val osRelease = runCatching { File("/etc/os-release").readText() }.getOrNull().orEmpty()
        val name = osReleaseValue(osRelease, "NAME") ?: "Linux"
        // VERSION is preferred; VERSION_ID is used only when VERSION is absent or empty.
        val version = osReleaseValue(osRelease, "VERSION")
            ?: osReleaseValue(osRelease, "VERSION_ID").orEmpty()
        val checks = buildList {
            // Needs both a /dev root source and lsblk output, or the check is UNKNOWN. With -s,
            // lsblk lists the device and its ancestors, one TYPE per line.
            add(
                rootSource()?.let { source ->
                    run("lsblk", "-rsno", "TYPE", source)?.let(::luksRoot)
                } ?: Posture.Check("disk_encryption", Posture.Status.UNKNOWN),
            )
            val fwd = listOf("firewalld", "ufw", "nftables")
            // Each service is queried in turn, and every active one is named in the detail.
            val active = fwd.filter { run("systemctl", "is-active", it)?.trim() == "active" }
            add(
                if (active.isNotEmpty()) {
                    Posture.Check("firewall", Posture.Status.OK, active.joinToString())
                } else {
                    // Unlike most checks, no active service is a WARN even when systemctl itself
                    // fails.
                    Posture.Check("firewall", Posture.Status.WARN, "no firewall service active")
                },
            )
            // A unit that does not exist prints an error, merged into the output, so it counts as
            // not enabled rather than null.
            val unattended = run("systemctl", "is-enabled", "unattended-upgrades")?.trim()
            val aptdaily = run("systemctl", "is-enabled", "apt-daily-upgrade.timer")?.trim()
            add(linuxUpdates(unattended, aptdaily))
            add(
                run("mokutil", "--sb-state")?.let(::secureBootLinux)
                    ?: Posture.Check("secure_boot", Posture.Status.UNKNOWN),
            )
        }
        return Triple(name, version, checks)
    }

    /** Device backing `/`, or null unless `findmnt` reports a `/dev/` path. */
    private fun rootSource(): String? {
        // Sources outside /dev, such as overlay or tmpfs, give null; a btrfs subvolume suffix in
        // brackets is cut off below.
        val raw = run("findmnt", "-no", "SOURCE", "/") ?: return null
        // "/dev/sda2[/@]" -> "/dev/sda2"
        return raw.trim().substringBefore('[').takeIf { it.startsWith("/dev/") }
    }

    /**
     * Matching on "KEY=" keeps NAME from matching PRETTY_NAME. Quotes are stripped, so
     * NAME="Ubuntu" gives Ubuntu, and an empty value gives null.
     */
    fun osReleaseValue(text: String, key: String): String? = text.lineSequence()
        .firstOrNull { it.startsWith("$key=") }
        ?.substringAfter('=')
        ?.trim()
        ?.trim('"')
        ?.ifEmpty { null }

    /** @param ancestorTypes `lsblk -rsno TYPE <source>` output (one type per line). */
    fun luksRoot(ancestorTypes: String): Posture.Check {
        // Blank lines are dropped; output with no types at all is UNKNOWN.
        val types = ancestorTypes.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (types.isEmpty()) {
            return Posture.Check("disk_encryption", Posture.Status.UNKNOWN)
        }
        // crypt anywhere in the chain counts: lvm, crypt, part, disk gives OK, while part, disk
        // gives FAIL.
        return if ("crypt" in types) {
            Posture.Check("disk_encryption", Posture.Status.OK, "LUKS")
        } else {
            Posture.Check("disk_encryption", Posture.Status.FAIL, "root not encrypted")
        }
    }

    /** Any automatic-update mechanism enabled is good enough. */
    fun linuxUpdates(unattended: String?, timer: String?): Posture.Check = when {
        // Either unit enabled is enough; unattended-upgrades is tested first and named when both
        // are enabled.
        unattended == "enabled" -> Posture.Check("os_updates", Posture.Status.OK, "unattended-upgrades")
        timer == "enabled" -> Posture.Check("os_updates", Posture.Status.OK, "apt-daily-upgrade")
        // UNKNOWN only when both systemctl calls failed; any printed state other than enabled,
        // such as disabled or masked, gives WARN.
        unattended == null && timer == null -> Posture.Check("os_updates", Posture.Status.UNKNOWN)
        else -> Posture.Check("os_updates", Posture.Status.WARN, "automatic updates off")
    }

    fun secureBootLinux(out: String): Posture.Check = when {
        out.contains("SecureBoot enabled", true) -> Posture.Check(
            "secure_boot",
            Posture.Status.OK,
        )

        // Secure Boot off is a WARN on Linux but a FAIL on Windows via onOffCheck.
        out.contains("SecureBoot disabled", true) -> Posture.Check(
            "secure_boot",
            Posture.Status.WARN,
            "Secure Boot off",
        )

        else -> Posture.Check("secure_boot", Posture.Status.UNKNOWN)
    }

    // -- helpers ------------------------------------------------------------

    private fun elements(jsonText: String): List<JsonElement> = runCatching {
        // A top-level array is split into its elements; a single object, as ConvertTo-Json prints
        // for one item, becomes a one-element list. Parse failures give an empty list.
        when (val root = json.parseToJsonElement(jsonText)) {
            is JsonArray -> root.toList()
            else -> listOf(root)
        }
    }.getOrDefault(emptyList())

    /**
     * Blank output becomes null, so callers treat "nothing printed" the same as a failed run.
     */
    private fun ps(script: String): String? = run(
        "powershell.exe",
        "-NoProfile",
        "-NonInteractive",
        "-Command",
        script,
    )?.trim()?.ifEmpty { null }

    /**
     * Runs a system command with stderr merged into stdout and returns up to
     * 64 KiB of its output, or null on any failure or after a 5 s timeout.
     */
    private fun run(vararg cmd: String): String? = try {
        // With stderr merged, the parsers see error text as ordinary output and match it against
        // their expected phrases.
        val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Output is read while the process runs, so a command that writes more than the pipe
        // buffer holds does not block; it is capped at 64 KiB, anything longer is cut off,
        // possibly mid-character, before it is decoded.
        val output = FutureTask { process.inputStream.use { it.readNBytes(64 * 1024) } }
        // The reader runs on its own thread so waitFor below can time out while output is still
        // being drained.
        Thread(output).start()
        // The 5 s limit covers the whole run; on timeout the process is killed and null returned
        // without waiting for the reader.
        if (!process.waitFor(5L, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            null
        } else {
            // get() waits until the reader hits end of stream or 64 KiB; decodeToString decodes
            // UTF-8 and replaces malformed bytes.
            output.get().decodeToString()
        }
    } catch (_: Throwable) {
        // A missing command (start throws), interruption and reader failures all end here as null.
        null
    }
}
