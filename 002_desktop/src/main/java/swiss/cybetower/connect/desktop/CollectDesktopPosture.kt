/*
 * Builds a posture report from the app version, the update-check setting, the known update and the
 * backend's posture capture, reading each state once when called.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.core.Posture
import swiss.cybetower.connect.desktop.ui.DesktopSettings

internal suspend fun collectDesktopPosture(
    backend: TunnelBackend,
    settingsState: MutableState<DesktopSettings>,
    updateState: MutableState<Updates.Available?>,
): Posture.Report = PostureDesktop.collect(
    appVersion = appVersion,
    updateCheckOn = settingsState.value.updateCheck,
    latest = updateState.value,
    privileged = backend.posture(),
)
