package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.desktop.ui.DesktopSettings

/**
 * Every import uses the same fixed file name; protection follows the current setting.
 */
internal suspend fun importTunnel(
    manager: DesktopTunnelManager, settingsState: MutableState<DesktopSettings>, text: String
): String? = manager.import("shield.conf", text, settingsState.value.protectNew)
