/*
 * Stores the supplied update check's result in Compose state, clearing the checking flag even when
 * the check throws.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.desktop.Updates

suspend fun runUpdateCheck(
    onCheckUpdate: suspend () -> Updates.Check,
    result: MutableState<Updates.Check?>,
    checking: MutableState<Boolean>,
) {
    try {
        result.value = onCheckUpdate()
    } finally {
        checking.value = false
    }
}
