/*
 * Turns the file import into a parameterless callback, so UI code can start an import from one
 * handle; each call forwards every argument unchanged to importFile.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import swiss.cybetower.connect.desktop.ui.DesktopSettings

/**
 * The lambda holds the MutableState objects rather than their values, so each call sees whatever
 * they hold at that moment.
 */
internal fun importFileAction(
    application: ApplicationScope,
    error: MutableState<String?>,
    pendingImport: MutableState<ByteArray?>,
    manager: DesktopTunnelManager,
    settings: MutableState<DesktopSettings>,
    importedSource: MutableState<File?>,
    scope: CoroutineScope,
    backend: TunnelBackend,
): () -> Unit = { importFile(application, error, pendingImport, manager, settings, importedSource, scope, backend) }
