package swiss.cybetower.connect.desktop

import swiss.cybetower.connect.core.backup.BackupCodec
import swiss.cybetower.connect.core.backup.BackupPayload

// Seals the encoded backup payload with the password.
internal fun sealBlob(password: CharArray, payload: BackupPayload): ByteArray =
    BackupCodec.seal(password, payload.encode().encodeToByteArray())
