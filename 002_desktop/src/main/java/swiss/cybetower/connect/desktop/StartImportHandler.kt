/*
 * Wraps startImport as a no-argument callback that holds the application scope and the pending
 * import bytes.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope

internal class StartImportHandler(
    private val app: ApplicationScope,
    private val pendingImport: MutableState<ByteArray?>,
) : () -> Unit {
    override fun invoke() {
        startImport(app, pendingImport)
    }
}
