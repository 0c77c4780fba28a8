/*
 * Both overloads pass pasted config text to DesktopTunnelManager.import with the current
 * protectNew setting, read at call time; they differ only in the file name.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.desktop.ui.DesktopSettings

// Imports the pasted config as "<name>.conf", protected when the
// protectNew setting is on.
internal suspend fun importTunnel(
    manager: DesktopTunnelManager,
    text: String,
    nameState: MutableState<String>,
    settingsState: MutableState<DesktopSettings>,
) = manager.import(
    "${nameState.value}.conf",
    text,
    settingsState.value.protectNew,
)

/**
 * Always imports under the fixed name shield.conf, ignoring any user-entered name; returns
 * import's nullable String result.
 */
internal suspend fun importTunnel(
    manager: DesktopTunnelManager, settingsState: MutableState<DesktopSettings>, text: String
): String? = manager.import("shield.conf", text, settingsState.value.protectNew)
