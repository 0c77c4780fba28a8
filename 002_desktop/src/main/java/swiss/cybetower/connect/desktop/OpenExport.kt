package swiss.cybetower.connect.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.backup.BackupCodec

// Reads the file on the IO dispatcher and opens it with the password.
internal suspend fun openExport(password: CharArray, file: File): ByteArray {
    val blob = withContext(Dispatchers.IO) { file.readBytes() }
    // Only the file read is moved to IO. Opening the blob runs on the caller's dispatcher.
    return BackupCodec.open(password, blob)
}
