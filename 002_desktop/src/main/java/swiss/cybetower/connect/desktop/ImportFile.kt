package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import swiss.cybetower.connect.desktop.ui.DesktopSettings

/**
 * The list's "import file": the chooser of [startImport], remembering the source file so it can
 * be deleted once its key is sealed. A file that cannot be read is reported in [error].
 */
internal fun importFile(
    application: ApplicationScope,
    error: MutableState<String?>,
    pendingImport: MutableState<ByteArray?>,
    manager: DesktopTunnelManager,
    settings: MutableState<DesktopSettings>,
    importedSource: MutableState<File?>,
    scope: CoroutineScope,
    backend: TunnelBackend,
) {
    runCatching { startImport(application, pendingImport) }
        .onSuccess { file -> if (file != null) importedSource.value = file }
        .onFailure { error.value = Strings.t("error_import", it.message ?: "$it") }
}
