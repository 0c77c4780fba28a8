package swiss.cybetower.connect.desktop

import java.io.File

// Writes the sealed blob to the chosen file (binary).
internal fun writeExport(file: File, blob: ByteArray) = file.writeBytes(blob)
