/*
 * Reads unsigned 16-bit and 8-bit values, fills buffers and skips bytes, and each of these can
 * throw IOException. EndOfStreamException marks input that ended early.
 */
package imageheader

import java.io.IOException

interface ByteReader {
    @Throws(IOException::class)
    fun readUInt16(): Int

    @Throws(IOException::class)
    fun readUInt8(): Short

    @Throws(IOException::class)
    fun readFully(length: Int, buffer: ByteArray): Int

    @Throws(IOException::class)
    fun skip(n: Long): Long
}

class EndOfStreamException : IOException("Unexpectedly reached end of a file")
