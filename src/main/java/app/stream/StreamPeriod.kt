/*
 * Holds a stream period's state: whether it is prepared, its preparation and playback errors, bind
 * retries, a fallback flag and its readers. A StreamTask of kind 1 marks the period prepared when
 * run; other kinds do nothing. Transport errors are stream exceptions, and those are IOExceptions.
 */
package app.stream

import android.net.Uri
import android.os.Handler
import app.stream.loader.LoadTask
import java.io.IOException

open class StreamException(message: String?, cause: Throwable?) : IOException(message, cause)

class TransportException(message: String?) : StreamException(message, null)

class StreamLoadable(@JvmField val track: Track) : LoadTask {
    class Track(@JvmField val uri: Uri)
}

class StreamReader(@JvmField val loadInfo: LoadInfo, @JvmField val bufferedPositionUs: Long) {
    class LoadInfo(@JvmField val loadable: LoadTask)

    @JvmField
    var canceled = false

    fun cancel() {
        canceled = true
    }
}

/** A period of a stream: its preparation, its readers and the errors its loads report. */
class StreamPeriod(@JvmField val handler: Handler) {
    class Client {
        @JvmField
        var state = 0
    }

    @JvmField
    var prepared = false

    @JvmField
    var preparationError: IOException? = null

    @JvmField
    var bindRetryCount = 0

    @JvmField
    var playbackError: StreamException? = null

    @JvmField
    var fallbackAttempted = false

    @JvmField
    val readers = ArrayList<StreamReader>()

    @JvmField
    val client = Client()

    /**
     * The minimum of all readers, so readers buffered to 5000 and 3000 give 3000; with no readers
     * the result is 0.
     */
    fun bufferedPositionUs(): Long = readers.minOfOrNull { it.bufferedPositionUs } ?: 0L

    companion object {
        @JvmStatic
        fun retryWithFallback(period: StreamPeriod) {
            period.fallbackAttempted = true
        }
    }
}

class StreamTask(private val period: StreamPeriod, @JvmField val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) {
            period.prepared = true
        }
    }
}
