/*
 * Wraps applySettings as a callback taking DesktopSettings, so it can be passed wherever a
 * (DesktopSettings) -> Unit is expected.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import java.util.prefs.Preferences
import swiss.cybetower.connect.desktop.ui.DesktopSettings

internal class ApplySettingsHandler(
    private val prefs: Preferences,
    private val settings: MutableState<DesktopSettings>,
    private val error: MutableState<String?>,
) : (DesktopSettings) -> Unit {
    override fun invoke(newSettings: DesktopSettings) {
        // Each call passes the held preferences and states along with the new settings.
        applySettings(prefs, settings, error, newSettings)
    }
}
