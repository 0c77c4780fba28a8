package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import java.util.prefs.Preferences
import swiss.cybetower.connect.desktop.ui.DesktopSettings

/**
 * Stores [new] in [prefs] (read back by [loadSettings] at the next start), applies the language
 * and start-at-login, and reports a failure in [error].
 */
internal fun applySettings(
    prefs: Preferences,
    settings: MutableState<DesktopSettings>,
    error: MutableState<String?>,
    new: DesktopSettings,
) {
    var applied = new
    // Start-at-login is the OS's entry, not a preference: a refused change keeps the old value.
    if (new.autostart != settings.value.autostart && !AutoStart.set(new.autostart, appDir)) {
        applied = new.copy(autostart = settings.value.autostart)
        error.value = Strings.t("autostart_title") + ": ✕"
    }
    runCatching {
        prefs.put("language", applied.languageTag)
        prefs.putInt("theme", applied.theme)
        prefs.putFloat("textScale", applied.textScale)
        prefs.putBoolean("protectNew", applied.protectNew)
        prefs.putInt("timeoutSeconds", applied.timeoutSeconds)
        prefs.putInt("retentionDays", applied.retentionDays)
        prefs.putBoolean("updateCheck", applied.updateCheck)
        prefs.flush()
    }.onFailure { error.value = it.message ?: "$it" }
    applyLanguage(applied.languageTag)
    settings.value = applied
}
