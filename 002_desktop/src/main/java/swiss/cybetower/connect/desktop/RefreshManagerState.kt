/*
 * Reads the manager state on the IO dispatcher, then stores it in managerState on the caller's
 * context.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshManagerState(
    backend: TunnelBackend,
    managerState: MutableState<ManagerState>,
) {
    managerState.value = withContext(Dispatchers.IO) { managerStateFromBackend(backend) }
}
