/*
 * Turns the three YUV 4:2:0 planes of a captured image into JPEG bytes. Each pixel in the crop
 * takes full-resolution Y and half-resolution U and V, using each plane's row and pixel strides.
 * It converts them to RGB and packs them into an ARGB bitmap. The bitmap is compressed into a
 * temporary file so that ExifInterface can set the orientation tag. The file is then read back and
 * deleted. Any failure is rethrown as ImageConversionException.
 */
package app.image.codec

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.ExifInterface
import app.camera.codec.ImageConversionException
import app.camera.internal.CapturedImage
import java.io.File

object ImageConversions {

    /**
     * Converts the YUV 4:2:0 planes inside cropRect to a JPEG at the given quality, with the
     * rotation recorded as its Exif orientation.
     */
    @JvmStatic
    fun yuvToJpeg(image: CapturedImage, cropRect: Rect, quality: Int, rotationDegrees: Int): ByteArray {
        try {
            // Destructuring takes the first three planes as Y, U and V; fewer than three throws,
            // and the catch wraps that like any other error.
            val (y, u, v) = image.getPlanes()
            val width = cropRect.width()
            val height = cropRect.height()
            // The output is crop-sized: Rect(2, 4, 10, 10) gives an 8 by 6 image of 48 pixels.
            val pixels = IntArray(width * height)
            for (row in 0 until height) {
                val py = cropRect.top + row
                for (col in 0 until width) {
                    val px = cropRect.left + col
                    val luma = sample(y, px, py)
                    // Each 2x2 pixel block shares one chroma sample, so coordinates halve, and
                    // subtracting 128 centres Cb and Cr on zero; pixel (3, 5) reads chroma at (1,
                    // 2).
                    val cb = sample(u, px / 2, py / 2) - 128
                    val cr = sample(v, px / 2, py / 2) - 128
                    // With luma 200 and chroma 128 (centred to 0), r, g and b all come out 200.
                    val r = clamp(luma + 1.402f * cr)
                    val g = clamp(luma - 0.344136f * cb - 0.714136f * cr)
                    val b = clamp(luma + 1.772f * cb)
                    // Opaque ARGB: alpha 0xff in the top byte, then red, green and blue.
                    pixels[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            // A file is used because ExifInterface here edits attributes by path; the finally
            // block deletes it even when compression or Exif writing fails.
            val file = File.createTempFile("yuv", ".jpg")
            try {
                // The JPEG is written straight to the file whose Exif is then set.
                if (!file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }) {
                    throw IllegalStateException("JPEG compression failed")
                }
                val exif = ExifInterface(file.path)
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation(rotationDegrees).toString())
                exif.saveAttributes()
                // Read after saveAttributes, so the bytes include the rewritten orientation.
                return file.readBytes()
            } finally {
                file.delete()
            }
        } catch (e: Exception) {
            throw ImageConversionException("Failed to convert YUV to JPEG", e)
        }
    }

    /**
     * Absolute get leaves the buffer position alone and throws IndexOutOfBoundsException past the
     * limit; masking with 0xff turns a signed byte such as -1 into 255.
     */
    private fun sample(plane: CapturedImage.Plane, x: Int, y: Int): Int =
        plane.getBuffer().get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xff

    /**
     * Truncates toward zero, then limits to 0..255: -3.7 becomes 0 and 300.2 becomes 255.
     */
    private fun clamp(value: Float): Int = value.toInt().coerceIn(0, 255)

    /**
     * Only exactly 90, 180 and 270 map to rotation tags; any other value, such as -90 or 360, is
     * written as normal.
     */
    private fun orientation(rotationDegrees: Int): Int = when (rotationDegrees) {
        90 -> ExifInterface.ORIENTATION_ROTATE_90
        180 -> ExifInterface.ORIENTATION_ROTATE_180
        270 -> ExifInterface.ORIENTATION_ROTATE_270
        else -> ExifInterface.ORIENTATION_NORMAL
    }
}
