package app.camera.internal

import java.nio.ByteBuffer

/** An image from the camera: its planes, and whether it has been closed. */
class CapturedImage(@JvmField val width: Int, @JvmField val height: Int, private val planes: Array<Plane>) {

    class Plane(private val buffer: ByteBuffer, @JvmField val rowStride: Int, @JvmField val pixelStride: Int) {
        fun getBuffer(): ByteBuffer = buffer
    }

    @JvmField
    var closed = false

    fun getPlanes(): Array<Plane> = planes

    fun close() {
        closed = true
    }
}

class SharedState

class ImageProcessingException(message: String?, cause: Throwable?) : Exception(message, cause)
