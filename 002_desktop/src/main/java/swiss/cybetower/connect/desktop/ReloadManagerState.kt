/*
 * Installs the manager, then reads its state, both on the IO dispatcher.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Installs the manager, then reads its state again. */
internal suspend fun reloadManagerState(
    backend: TunnelBackend,
    managerState: MutableState<ManagerState>,
) {
    withContext(Dispatchers.IO) { installManagerFromBackend(backend) }
    // Runs only after the install returns; if the install throws, managerState keeps its old
    // value.
    managerState.value = withContext(Dispatchers.IO) { managerStateAfterInstall(backend) }
}
