/*
 * Holds recording settings, which name the output file.
 */
package app.video

import java.io.File

class RecordingOutput(@JvmField val settings: Settings) {
    class Settings(@JvmField val file: File)
}
