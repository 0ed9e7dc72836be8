/*
 * Exercises CameraCallbackHandler in several roles under Robolectric: as a load callback that
 * turns load errors and completions into StreamPeriod state, as an error setter, as a refresh
 * scheduler, as a manifest XML parser, as a flow forwarder, and as a snapshot and component
 * factory. Each test builds the handler around a different object, with an int beside it, and then
 * reads the effect back from that object. JUnit makes a new instance per test method, so the
 * period, handler and loadable fields are rebuilt each time and state set in one test does not
 * reach another.
 */
package app.camera.internal

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.config.ConfigDescriptor
import app.inject.Component
import app.inject.ComponentConfig
import app.inject.ComponentModule
import app.media.MalformedContentException
import app.stream.StreamException
import app.stream.StreamLoadable
import app.stream.StreamPeriod
import app.stream.StreamReader
import app.stream.TransportException
import app.stream.loader.LoadScheduler
import app.stream.manifest.Manifest
import java.io.IOException
import java.net.BindException
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamJobsTest {
    /**
     * Bound to the main looper, so work posted through the period, such as the refresh below, runs
     * only when the test idles that looper.
     */
    private val period = StreamPeriod(Handler(Looper.getMainLooper()))
    private val handler = CameraCallbackHandler(period, 0)
    /**
     * The track URI is what a later playback error carries as its message.
     */
    private val loadable = StreamLoadable(StreamLoadable.Track(Uri.parse("https://example.test/a.m4s")))

    @Test
    fun loadErrorsBeforeAndAfterPreparation() {
        // Before preparation, a load error is not retried; it is kept as the period's preparation
        // error, as the same instance.
        val early = IOException("early")
        assertSame(LoadScheduler.DONT_RETRY, handler.onLoadError(loadable, 0, 0, early, 1))
        assertSame(early, period.preparationError)

        period.prepared = true
        // An IOException caused by BindException is retried three times and refused on the fourth
        // call, and giving up on it still sets no playback error.
        val bind = IOException(BindException())
        repeat(3) { assertSame(LoadScheduler.RETRY, handler.onLoadError(loadable, 0, 0, bind, 1)) }
        assertSame(LoadScheduler.DONT_RETRY, handler.onLoadError(loadable, 0, 0, bind, 1))
        assertNull(period.playbackError)
        // Any other IOException after preparation becomes a playback error whose message is the
        // loadable's track URI; the return value is not checked here.
        handler.onLoadError(loadable, 0, 0, IOException("other"), 1)
        assertEquals("https://example.test/a.m4s", period.playbackError!!.message)
    }

    @Test
    fun loadCompletedCancelsTheFirstMatchingReaderOrFallsBackOnce() {
        // With no readers registered, a completed load makes the period attempt its fallback.
        handler.onLoadCompleted(loadable, 0, 0)
        assertTrue(period.fallbackAttempted)

        // A separate StreamLoadable over the same track does not count as a match, so matching is
        // not by track alone.
        val other = StreamReader(StreamReader.LoadInfo(StreamLoadable(loadable.track)), 5)
        val first = StreamReader(StreamReader.LoadInfo(loadable), 7)
        val second = StreamReader(StreamReader.LoadInfo(loadable), 9)
        period.readers.addAll(listOf(other, first, second))
        // Only the first reader holding this loadable is canceled; the later one stays live, and
        // the client state moves to 1.
        handler.onLoadCompleted(loadable, 0, 0)
        assertEquals(listOf(false, true, false), period.readers.map { it.canceled })
        assertEquals(1, period.client.state)
    }

    @Test
    fun playbackErrors() {
        val cause = IOException("cause")
        // The message and cause are wrapped into the period's preparation error, keeping the cause
        // instance.
        handler.setError("failed", cause)
        assertEquals("failed", period.preparationError!!.message)
        assertSame(cause, period.preparationError!!.cause)

        // The first transport error only triggers the fallback; the second, arriving after the
        // fallback was attempted, becomes the playback error.
        val transport = TransportException("lost")
        handler.setLoadError(transport)
        assertTrue(period.fallbackAttempted)
        assertNull(period.playbackError)
        handler.setLoadError(transport)
        assertSame(transport, period.playbackError)
        val other = StreamException("other", null)
        // A fresh period on the same Android handler has no fallback attempted, and a
        // non-transport error goes straight to its playback error.
        val fresh = StreamPeriod(period.handler)
        CameraCallbackHandler(fresh, 0).setLoadError(other)
        assertSame(other, fresh.playbackError)
    }

    @Test
    fun refreshPreparesThePeriodOnItsLooper() {
        // The refresh is posted, so preparation happens only after the main looper is idled.
        handler.scheduleRefresh()
        assertFalse(period.prepared)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(period.prepared)
    }

    @Test
    fun manifestParsing() {
        val uri = Uri.parse("https://example.test/manifest.mpd")
        val xml = "<MPD type=\"static\"><Period id=\"p0\"><AdaptationSet/></Period></MPD>"
        // The manifest keeps the source URI as its base and lists elements in document order with
        // their attributes; the unclosed Period below makes the parse fail with
        // MalformedContentException.
        val manifest = CameraCallbackHandler(0).parseXmlFromUri(uri, xml.byteInputStream()) as Manifest
        assertEquals(uri.toString(), manifest.baseUri)
        assertEquals(listOf("MPD", "Period", "AdaptationSet"), manifest.elements.map { it.name })
        assertEquals(mapOf("id" to "p0"), manifest.elements[1].attributes)
        assertThrows(MalformedContentException::class.java) {
            CameraCallbackHandler(0).parseXmlFromUri(uri, "<MPD><Period></MPD>".byteInputStream())
        }
    }

    @Test
    fun flowForwardsEveryValueInOrder() {
        // Null values pass through as well, in the order they were emitted.
        assertEquals(listOf(1, "two", null), runBlocking { CameraCallbackHandler(flowOf(1, "two", null), 0).toList() })
    }

    @Test
    fun configSnapshot() {
        // The snapshot holds the descriptor's entries and also gets an options object.
        val snapshot = CameraCallbackHandler(ConfigDescriptor(mapOf("fps" to 30))).createSnapshot()
        assertEquals(mapOf("fps" to 30), snapshot.map)
        assertNotNull(snapshot.options)
    }

    @Test
    fun componentCreation() {
        val config = ComponentConfig()
        val state = SharedState()
        // The component holds the very config and state instances given to the module, not copies.
        val component = CameraCallbackHandler(ComponentModule(config, state), 0).createSessionConfig() as Component
        assertSame(config, component.config)
        assertSame(state, component.state)
    }
}
