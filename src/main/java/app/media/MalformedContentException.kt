/*
 * An IOException for malformed content; forManifest builds one from the given message and cause.
 */
package app.media

import java.io.IOException

class MalformedContentException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun forManifest(message: String?, cause: Throwable?) = MalformedContentException(message, cause)
    }
}
