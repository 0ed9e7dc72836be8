/*
 * Thin wrappers over android.util.Log, plus a holder for an Exif reader.
 */
package app.camera.util

import android.util.Log
import app.media.exif.ExifReader

object CameraLog {
    @JvmStatic
    fun debug(tag: String) {
        // Logs an empty message under the tag.
        Log.d(tag, "")
    }

    @JvmStatic
    fun warn(tag: String, message: String, error: Throwable?) {
        Log.w(tag, message, error)
    }
}

class ExifData(@JvmField val reader: ExifReader)
