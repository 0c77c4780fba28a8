/*
 * Starts posture collection only when no posture report exists yet, so repeated calls do not
 * collect again once a report is present.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import swiss.cybetower.connect.core.Posture
import swiss.cybetower.connect.desktop.ui.DesktopSettings

/** Collects the posture, but only when there is none yet. */
internal fun ensurePostureCollected(
    posture: MutableState<Posture.Report?>,
    scope: CoroutineScope,
    postureLoading: MutableState<Boolean>,
    backend: TunnelBackend,
    settings: MutableState<DesktopSettings>,
    update: MutableState<Updates.Available?>,
    manager: DesktopTunnelManager,
) {
    // A non-null report from postureOf skips collection; otherwise all arguments go to
    // collectPosture, with posture moved last.
    if (postureOf(posture) == null) {
        collectPosture(scope, postureLoading, backend, settings, update, manager, posture)
    }
}
