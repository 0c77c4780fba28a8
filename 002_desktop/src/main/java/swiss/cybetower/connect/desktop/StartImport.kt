package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Asks for a `.conf` file; its bytes wait in [pendingImport] for the name dialog. Returns the
 * chosen file, or null when the chooser was cancelled.
 */
internal fun startImport(app: ApplicationScope, pendingImport: MutableState<ByteArray?>): File? {
    val dialog = FileDialog(null as Frame?, Strings.t("import_file"), FileDialog.LOAD)
    dialog.setFilenameFilter { _, name -> name.endsWith(".conf") }
    dialog.isVisible = true
    val file = dialog.files.firstOrNull() ?: return null
    pendingImport.value = file.readBytes()
    return file
}
