package swiss.cybetower.connect.core

import java.io.InputStream

/** Up to [limit] bytes of the stream, so an oversized answer is seen without reading it all. */
fun InputStream.readAtMost(limit: Int): ByteArray = readNBytes(limit)
