/*
 * Launches the download-then-install of the offered update, driving an updating flag and a message
 * state that holds both errors and hand-off notices. Returns at once when no update is offered.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Downloads and installs the offered update, if there is one.
 */
internal fun installUpdate(
    updateState: MutableState<Updates.Available?>,
    updatingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    backend: TunnelBackend,
) {
    val offered = updateState.value ?: return
    scope.launch {
        updatingState.value = true
        errorState.value = null
        // Download failure skips install; an exception thrown by install is caught as a failure too.
        val outcome = runCatching { installUpdateStep(downloadUpdateStep(offered)) }
        when {
            outcome.isSuccess -> when (val result = outcome.getOrThrow()) {
                Updates.Installed.RestartRequired -> Unit // process exiting
                is Updates.Installed.HandedOff -> {
                    // No installer means the file was only downloaded; otherwise the named
                    // installer is opening.
                    errorState.value = if (result.installer == null) {
                        "Downloaded ${result.file} to ~/Downloads — run it to finish."
                    } else {
                        "Verified ${result.file} — opening ${result.installer.label}…"
                    }
                    // Clearing the offer makes a second install call return early.
                    updateState.value = null
                    updatingState.value = false
                }
            }
            else -> {
                // A failure without a message leaves the state null.
                errorState.value = outcome.exceptionOrNull()?.message
                updatingState.value = false
            }
        }
    }
}
