package swiss.cybetower.connect.desktop

import java.util.Locale
import java.util.prefs.Preferences
import swiss.cybetower.connect.desktop.ui.DesktopSettings

/** The settings as [applySettings] stored them, with defaults for what was never set. */
internal fun loadSettings(prefs: Preferences) = DesktopSettings(
    languageTag = prefs.get("language", ""),
    theme = prefs.getInt("theme", 0),
    textScale = prefs.getFloat("textScale", 1f),
    protectNew = prefs.getBoolean("protectNew", false),
    timeoutSeconds = prefs.getInt("timeoutSeconds", 300),
    retentionDays = prefs.getInt("retentionDays", 0),
    autostart = AutoStart.isEnabled(),
    autostartAvailable = AutoStart.executable(appDir) != null,
    updateCheck = prefs.getBoolean("updateCheck", true),
)

/** Sets the UI language: the chosen one, or the system's for an empty tag. */
internal fun applyLanguage(tag: String) = Strings.setLanguage(tag.ifEmpty { Locale.getDefault().language })
