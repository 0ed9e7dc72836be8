/*
 * Holds one image with its Exif data, format, size, crop, rotation, sensor-to-buffer transform and
 * capture result. PendingTask runs its work on request. EncoderSession is a flag that a configure
 * failure sets.
 */
package app.camera.processing

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import app.camera.util.ExifData

class ImagePacket(
    @JvmField val data: Any,
    @JvmField val exif: ExifData?,
    @JvmField val format: Int,
    @JvmField val size: Size,
    @JvmField val cropRect: Rect,
    @JvmField val rotationDegrees: Int,
    @JvmField val sensorToBufferTransform: Matrix,
    @JvmField val captureResult: Any?
)

class PendingTask(private val work: Runnable) {
    fun run() {
        work.run()
    }
}

class EncoderSession {
    @JvmField
    var ended = false

    fun onConfigureFailed() {
        ended = true
    }
}
