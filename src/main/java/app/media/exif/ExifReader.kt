/*
 * An ExifInterface that reads its Exif tags from an input stream.
 */
package app.media.exif

import android.media.ExifInterface
import java.io.InputStream

class ExifReader(input: InputStream) : ExifInterface(input)
