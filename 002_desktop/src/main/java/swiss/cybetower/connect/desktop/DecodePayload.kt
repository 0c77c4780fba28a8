package swiss.cybetower.connect.desktop

import swiss.cybetower.connect.core.backup.BackupCodec
import swiss.cybetower.connect.core.backup.BackupPayload

// Opens the sealed bytes with the password and decodes the backup payload.
internal fun decodePayload(password: CharArray, blob: ByteArray): BackupPayload =
    BackupPayload.decode(BackupCodec.open(password, blob).decodeToString())
