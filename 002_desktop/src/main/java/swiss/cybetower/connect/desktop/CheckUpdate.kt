/*
 * Checks the app version for updates on the IO dispatcher; a found update is stored in the state
 * before the result is returned.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkUpdate(
    updateState: MutableState<Updates.Available?>
): Updates.Check = withContext(Dispatchers.IO) { Updates.check(appVersion) }.also { result ->
    if (result is Updates.Check.Found) updateState.value = result.available
}
