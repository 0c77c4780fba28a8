package swiss.cybetower.connect.desktop

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

import java.io.File

/**
 * "Start on login" — OS-native autostart per platform: a HKCU Run value on Windows, a
 * LaunchAgent plist on macOS, an XDG autostart .desktop entry on Linux. The entry launches the
 * installed app with `--background`; turning it off removes the entry.
 */
object AutoStart {
    /** Flag every autostart entry passes to the launched app. */
    const val FLAG = "--background"

    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    /**
     * Used both as the registry value name and as the Windows launcher file name.
     */
    private const val RUN_VALUE = "CYBETOWER Connect"

    /** The launcher to register, or null when no installed binary is found. */
    fun executable(appDir: File): String? =
        if (Platform.isWindows()) {
            // On Windows the launcher is expected beside the app, named after the Run value.
            File(appDir, "$RUN_VALUE.exe").takeIf { it.isFile }?.path
        } else {
            // jpackage sets jpackage.app-path to the launcher; without it there is nothing to register.
            System.getProperty("jpackage.app-path")
                ?.takeIf { File(it).canExecute() }
        }

    private val home = File(System.getProperty("user.home"))
    private val macAgent = File(home, "Library/LaunchAgents/swiss.cybetower.connect.agent.plist")
    private val linuxEntry = File(home, ".config/autostart/cybetower-connect.desktop")

    fun isEnabled(): Boolean =
        runCatching {
            when {
                Platform.isWindows() ->
                    Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
                Platform.isMac() -> macAgent.isFile
                else -> linuxEntry.isFile
            }
        }.getOrDefault(false)

    /** Registers or removes autostart for [appDir]'s launcher; false when that cannot be done. */
    fun set(enabled: Boolean, appDir: File): Boolean = runCatching {
        val exe = executable(appDir)
        // Disabling still proceeds without an installed launcher, so a stale entry can be removed.
        if (enabled && exe == null) return false
        when {
            Platform.isWindows() -> {
                if (enabled) {
                    // Quoted path so install dirs with spaces parse.
                    Advapi32Util.registrySetStringValue(
                        WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE, "\"$exe\" $FLAG",
                    )
                } else if (isEnabled()) {
                    // Checked first because deleting a missing value would throw and make the call
                    // report false.
                    Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
                }
            }
            Platform.isMac() -> {
                if (enabled) {
                    macAgent.parentFile.mkdirs()
                    // Overwrites any earlier agent, so re-enabling picks up a moved launcher path.
                    macAgent.writeText(
                        """
                        <?xml version="1.0" encoding="UTF-8"?>
                        <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                        <plist version="1.0">
                        <dict>
                            <key>Label</key><string>swiss.cybetower.connect.agent</string>
                            <key>ProgramArguments</key><array><string>${xml(exe!!)}</string><string>$FLAG</string></array>
                            <key>RunAtLoad</key><true/>
                            <key>ProcessType</key><string>Interactive</string>
                        </dict>
                        </plist>
                        """.trimIndent() + "\n",
                    )
                } else {
                    // Deleting an absent file just returns false and is not treated as an error.
                    macAgent.delete()
                }
            }
            else -> {
                if (enabled) {
                    linuxEntry.parentFile.mkdirs()
                    linuxEntry.writeText(
                        """
                        [Desktop Entry]
                        Type=Application
                        Name=CYBETOWER Connect
                        Exec="$exe" $FLAG
                        Icon=cybetower-connect
                        Terminal=false
                        X-GNOME-Autostart-enabled=true
                        NoDisplay=true
                        """.trimIndent() + "\n",
                    )
                } else {
                    linuxEntry.delete()
                }
            }
        }
        // Reached only when no registry or file call threw; any exception becomes false.
        true
    }.getOrDefault(false)

    /**
     * Ampersand is replaced first so the entities added afterwards are not escaped twice.
     */
    private fun xml(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
