/*
 * Tests that a password-sealed backup round-trips its payload, and that a wrong password, a
 * changed byte or a short password is refused.
 */
package swiss.cybetower.connect.core.backup

import java.security.GeneralSecurityException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class BackupCodecTest {
    @Test
    fun sealsOpensAndRefusesAWrongPassword() {
        val payload = BackupPayload(createdAtMillis = 1, tunnels = emptyList(), sessions = mapOf("t" to listOf("1\t2\t3\t4\tuser")))
        val blob = BackupCodec.seal("correct horse battery".toCharArray(), payload.encode().encodeToByteArray())
        assertEquals(payload, BackupPayload.decode(BackupCodec.open("correct horse battery".toCharArray(), blob).decodeToString()))
        assertFailsWith<GeneralSecurityException> { BackupCodec.open("wrong horse battery".toCharArray(), blob) }
        // Changing one byte of the blob must make open fail rather than yield altered data.
        blob[20] = (blob[20] + 1).toByte()
        assertFailsWith<GeneralSecurityException> { BackupCodec.open("correct horse battery".toCharArray(), blob) }
        // A password this short is expected to be refused before anything is sealed.
        assertFailsWith<IllegalArgumentException> { BackupCodec.seal("short".toCharArray(), ByteArray(1)) }
    }
}
