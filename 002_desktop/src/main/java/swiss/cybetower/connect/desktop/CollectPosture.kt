/*
 * Runs a posture refresh in the given scope, raising a loading flag while the report is built on
 * the IO dispatcher, then handing the report to both the manager and the UI state.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.Posture
import swiss.cybetower.connect.desktop.ui.DesktopSettings

/**
 * Refreshes the posture report from the app version, the update-check setting,
 * the known update and the backend's posture capture.
 */
internal fun collectPosture(
    scope: CoroutineScope,
    postureLoadingState: MutableState<Boolean>,
    backend: TunnelBackend,
    settingsState: MutableState<DesktopSettings>,
    updateState: MutableState<Updates.Available?>,
    manager: DesktopTunnelManager,
    postureState: MutableState<Posture.Report?>,
) {
    scope.launch {
        postureLoadingState.value = true
        // Any exception becomes an unavailable report carrying the exception's text, so the steps
        // below still run and the loading flag is cleared.
        val next = runCatching {
            withContext(Dispatchers.IO) {
                collectDesktopPosture(backend, settingsState, updateState)
            }
        }.getOrElse { Posture.Report.unavailable("$it") }
        // Stored on the manager as well as in the UI state.
        manager.lastPosture = next
        postureState.value = next
        postureLoadingState.value = false
    }
}
