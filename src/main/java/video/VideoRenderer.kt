/*
 * Declares surface callbacks and an event dispatcher with an optional handler and a first-frame
 * listener. The renderer keeps its output surface, a first-frame flag and running counts of
 * dropped input and decoder buffers. FirstFrameTask hands a surface and a time to the dispatcher's
 * listener.
 */
package video

import android.os.Handler

interface FrameListener {
    fun onSurfaceReady()

    fun clearSurface()
}

class EventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: Listener) {
    interface Listener {
        fun onRenderedFirstFrame(surface: Any, renderTimeMs: Long)
    }
}

class VideoRenderer(@JvmField val eventDispatcher: EventDispatcher) {
    @JvmField
    var outputSurface: Any? = null

    @JvmField
    var renderedFirstFrame = false

    @JvmField
    var droppedInputBufferCount = 0

    @JvmField
    var droppedDecoderBufferCount = 0

    /**
     * Counts accumulate rather than reset: (2, 1) then (3, 0) leaves 5 and 1.
     */
    fun updateDroppedBufferCounters(input: Int, decoder: Int) {
        droppedInputBufferCount += input
        droppedDecoderBufferCount += decoder
    }
}

/** Tells the dispatcher's listener that the first frame was rendered on the surface. */
class FirstFrameTask(
    private val dispatcher: EventDispatcher,
    private val surface: Any,
    private val timeMs: Long,
    @JvmField val kind: Int
) : Runnable {
    /**
     * The listener is called on whichever thread runs the task; the dispatcher's handler isn't
     * used here.
     */
    override fun run() {
        dispatcher.listener.onRenderedFirstFrame(surface, timeMs)
    }
}
