package app.stream.playback

import app.stream.StreamException
import java.io.IOException

/** What the stream client reports through. */
interface PlaybackCallback {
    fun setError(message: String?, cause: IOException?)

    fun setLoadError(error: StreamException?)
}
