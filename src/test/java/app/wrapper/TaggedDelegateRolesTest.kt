/*
 * Checks TaggedDelegate in a range of roles, each test wrapping a different object with an int:
 * forwarding billing results, signalling a video first frame, resolving and completing futures,
 * reporting profile install results, providing an event database, assembling config parts,
 * handling preload loads, updating camera state, filtering lens facing and naming network
 * transports. Effects are read back from the wrapped object or from ShadowLog, or after idling the
 * main looper where the code posts its callback. LoaderState.ready is the one global value a test
 * changes.
 */
package app.wrapper

import android.content.BroadcastReceiver
import android.content.Intent
import android.media.MediaCodec
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.z0_2
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.profileinstaller.ProfileInstallReceiver
import assembly.Assembly
import assembly.Component
import audio.AudioSource
import camerastate.CameraState
import camerastate.ClearedState
import camerastate.FinalState
import camerastate.InitialState
import camerastate.RankedState
import codec.CodecErrorReporter
import com.android.billingclient.api.ProxyBillingActivityV2
import core.Options
import core.Resource
import errors.UnexpectedStateException
import eventstore.EventDatabaseHelper
import futures.FutureChain
import futures.ListFuture
import inject.InstanceProvider
import java.io.IOException
import java.util.ConcurrentModificationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeoutException
import lens.LensFacingFilter
import loadstate.LoaderState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import parts.Part
import preload.PreloadTask
import stateflow.AtomicState
import stateflowinternal.Symbols
import upstream.Loadable
import upstream.Loader
import video.EventDispatcher
import video.VideoRenderer

@RunWith(RobolectricTestRunner::class)
class TaggedDelegateRolesTest {

    @Test
    fun billingProxyResult() {
        // The created activity gets a ResultReceiver that records each forwarded code and bundle.
        val activity = Robolectric.buildActivity(ProxyBillingActivityV2::class.java).create().get()
        val received = ArrayList<Pair<Int, Bundle?>>()
        activity.c = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { received.add(resultCode to resultData) }
        }
        val handler = TaggedDelegate(activity, 0)
        // A result whose RESPONSE_CODE extra is 0 forwards 0 together with the intent's extras,
        // finishes the activity and logs nothing.
        handler.callback(ActivityResult(-1, Intent().putExtra("RESPONSE_CODE", 0).putExtra("token", "t")))
        assertEquals(0, received[0].first)
        assertEquals("t", received[0].second!!.getString("token"))
        assertTrue(activity.isFinishing)
        assertTrue(ShadowLog.getLogsForTag("ProxyBillingActivityV2").isEmpty())
        // A result with no intent falls back to code 6 and logs exactly one warning under the
        // activity's tag.
        handler.callback(ActivityResult(-1, null))
        assertEquals(6, received[1].first)
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("ProxyBillingActivityV2").single().type)
    }

    @Test
    fun videoFrameListener() {
        val frames = ArrayList<Pair<Any, Long>>()
        val listener = object : EventDispatcher.Listener {
            override fun onRenderedFirstFrame(surface: Any, renderTimeMs: Long) { frames.add(surface to renderTimeMs) }
        }
        val renderer = VideoRenderer(EventDispatcher(Handler(Looper.getMainLooper()), listener))
        val handler = TaggedDelegate(renderer, 0)
        // Without an output surface, both calls do nothing: no first frame is marked and no
        // dropped buffer is counted.
        handler.onSurfaceReady()
        handler.clearSurface()
        assertFalse(renderer.renderedFirstFrame)
        assertEquals(0, renderer.droppedDecoderBufferCount)

        renderer.outputSurface = "surface"
        // With a surface set, the pair marks the first frame rendered and counts one dropped
        // buffer, but the listener is posted to the main looper and runs only once that looper is
        // idled.
        handler.onSurfaceReady()
        handler.clearSurface()
        assertTrue(renderer.renderedFirstFrame)
        assertEquals(1, renderer.droppedDecoderBufferCount)
        assertTrue(frames.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("surface", frames.single().first)

        // A dispatcher with no Android handler still lets the renderer mark the first frame
        // without throwing.
        val headless = VideoRenderer(EventDispatcher(null, listener)).apply { outputSurface = "other" }
        TaggedDelegate(headless, 0).onSurfaceReady()
        assertTrue(headless.renderedFirstFrame)
    }

    @Test
    fun futureResolver() {
        val chain = FutureChain()
        val resolver = TaggedDelegate(chain, 16)
        // getFuture hands the resolver its completer, and the tag the resolver returns shows up in
        // the future's toString.
        val future = CallbackToFutureAdapter.getFuture(resolver)
        assertTrue(future.toString().contains("FutureChain["))
        // The chain already holds a completer, so attaching a second one throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { resolver.attachCompleter(chain.completer!!) }
        // Completing through the stored completer resolves the future built above.
        chain.completer!!.set("value")
        assertEquals("value", future.get())

        val list = ListFuture()
        // ListFuture behaves the same way: its tag names it, and it keeps the completer.
        assertTrue(CallbackToFutureAdapter.getFuture(TaggedDelegate(list, 0)).toString().contains("ListFuture["))
        assertTrue(list.completer != null)
    }

    private fun completer(): Pair<CallbackToFutureAdapter.Completer<Any?>, Future<*>> {
        lateinit var completer: CallbackToFutureAdapter.Completer<Any?>
        // The resolver hands the completer to the caller and returns a fixed tag.
        val future = CallbackToFutureAdapter.getFuture<Any?> { completer = it; "test" }
        return completer to future
    }

    @Test
    fun futureCallbacks() {
        val resource = Resource()
        // A failure on a delegate wrapping a Resource closes that resource.
        TaggedDelegate(resource, 2).onFailure(RuntimeException())
        assertTrue(resource.closed)

        val (copied, copy) = completer()
        val list = mutableListOf<Any?>(1, 2)
        // The success value is copied, so adding to the list afterwards does not change what the
        // future holds.
        TaggedDelegate(copied, 11).onSuccess(list)
        list.add(3)
        assertEquals(listOf(1, 2), copy.get())
        val (timedOut, timeout) = completer()
        // A TimeoutException fails the future and surfaces as the cause of an ExecutionException.
        TaggedDelegate(timedOut, 11).onFailure(TimeoutException())
        assertTrue(assertThrows(ExecutionException::class.java) { timeout.get() }.cause is TimeoutException)
        val (failed, empty) = completer()
        // Any other failure resolves the future with an empty list instead of failing it.
        TaggedDelegate(failed, 11).onFailure(RuntimeException())
        assertEquals(emptyList<Any>(), empty.get())

        // Only checks that a failure on a delegate wrapping an AudioSource does not throw.
        TaggedDelegate(AudioSource(), 25).onFailure(RuntimeException())

        val reporter = CodecErrorReporter()
        // The holder is itself a TaggedDelegate whose delegate is the reporter, so the outer
        // delegate reaches the reporter through it.
        val holder = TaggedDelegate(5, false).apply { delegate = reporter }
        val plain = RuntimeException("plain")
        // A plain exception is reported with code 0 and with the exception as its cause.
        TaggedDelegate(holder, 3).onFailure(plain)
        assertEquals(0, reporter.code)
        assertSame(plain, reporter.cause)
        // The CodecException constructor is not public, so it is opened by reflection; an
        // exception built with 1 and 1 is reported with code 1.
        val constructor = MediaCodec.CodecException::class.java.getDeclaredConstructor(Int::class.java, Int::class.java, String::class.java)
        constructor.isAccessible = true
        TaggedDelegate(holder, 3).onFailure(constructor.newInstance(1, 1, "codec"))
        assertEquals(1, reporter.code)
    }

    @Test
    fun profileResult() {
        val receiver = ProfileInstallReceiver()
        // A pending result must be attached before the receiver's result code can be set.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0))
        val handler = TaggedDelegate(receiver, 0)
        // A null throwable only sets the result code; a throwable also gets logged once at ERROR
        // under the ProfileInstaller tag.
        handler.reportResult(1, null)
        assertEquals(1, receiver.resultCode)
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty())
        val error = IOException("disk")
        handler.reportResult(7, error)
        assertEquals(7, receiver.resultCode)
        val log = ShadowLog.getLogsForTag("ProfileInstaller").single()
        assertEquals(Log.ERROR to error, log.type to log.throwable)
    }

    @Test
    fun eventStore() {
        // get builds an EventDatabaseHelper on the application context under that database name.
        val helper = TaggedDelegate(InstanceProvider(RuntimeEnvironment.getApplication()), 0).get() as EventDatabaseHelper
        assertEquals("com.google.android.datatransport.events", helper.databaseName)
        // Opening the database creates the events table, and its version matches SCHEMA_VERSION.
        val tables = helper.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?", arrayOf("table", "events"))
        assertEquals(1, tables.count)
        tables.close()
        assertEquals(EventDatabaseHelper.SCHEMA_VERSION, helper.readableDatabase.version)
    }

    @Test
    fun configAssembly() {
        val parts = listOf(Part(), Part(), Part(), Part())
        val components = listOf(Component(), Component())
        // z0_2's fields b to e hold the four parts, f and g hold the two components, and h holds
        // the options.
        val params = z0_2().apply { b = parts[0]; c = parts[1]; d = parts[2]; e = parts[3]; f = components[0]; g = components[1]; h = Options() }
        // buildConfig places each field into the Assembly in that same order.
        val assembly = TaggedDelegate(params, 0).buildConfig() as Assembly
        assertEquals(parts, listOf(assembly.firstPart, assembly.secondPart, assembly.thirdPart, assembly.fourthPart))
        assertEquals(components, listOf(assembly.firstComponent, assembly.secondComponent))
        assertSame(params.h, assembly.options)
    }

    @Test
    fun preloadLoaderCallback() {
        val errors = ArrayList<IOException>()
        val task = PreloadTask(object : PreloadTask.Listener {
            override fun onError(error: IOException) { errors.add(error) }
        })
        val handler = TaggedDelegate(task, 0)
        val loadable = object : Loadable {}
        val error = IOException("load")
        // A load error is not retried, and it is reported to the task's listener.
        assertSame(Loader.DONT_RETRY, handler.handleLoadError(loadable, 0, 0, error, 1))
        // LoaderState.ready is global rather than per task, so setting it here affects any later
        // code that reads it.
        LoaderState.ready = false
        // While not ready, completion reports an IOException caused by
        // ConcurrentModificationException and leaves the task unfinished.
        handler.onLoadCompleted(loadable, 0, 0)
        assertEquals(listOf(error), errors.take(1))
        assertTrue(errors[1].cause is ConcurrentModificationException)
        assertFalse(task.done)
        LoaderState.ready = true
        // Once ready, completion marks the task done.
        handler.onLoadCompleted(loadable, 0, 0)
        assertTrue(task.done)
    }

    @Test
    fun cameraState() {
        val handler = TaggedDelegate(23)
        assertSame(InitialState.INSTANCE, handler.getCameraState())
        val ranked = RankedState(2)
        handler.updateState(ranked)
        // A rank-1 state does not replace a rank-2 one.
        handler.updateState(RankedState(1))
        assertSame(ranked, handler.getCameraState())
        val final = FinalState()
        handler.updateState(final)
        // After a FinalState, a ClearedState update is ignored.
        handler.updateState(ClearedState())
        assertSame(final, handler.getCameraState())
        (handler.delegate as AtomicState).value = ClearedState()
        handler.updateState(ranked)
        assertSame(ranked, handler.getCameraState())
        (handler.delegate as AtomicState).value = CameraState(9)
        assertThrows(UnexpectedStateException::class.java) { handler.updateState(ranked) }
        (handler.delegate as AtomicState).value = Symbols.NO_VALUE
        assertNull(handler.getCameraState())
    }

    @Test
    fun lensFacing() {
        val handler = TaggedDelegate(0)
        // A valid lens facing adds a LensFacingFilter to the delegate set; -1 throws and adds
        // nothing.
        handler.addLensFacing(1)
        assertThrows(IllegalStateException::class.java) { handler.addLensFacing(-1) }
        assertEquals(listOf(1), (handler.delegate as Set<*>).map { (it as LensFacingFilter).lensFacing })
    }

    private fun capabilities(vararg transports: Int, internet: Boolean = true) = NetworkCapabilities.Builder().apply {
        transports.forEach { addTransportType(it) }
        // Capability 12 is added or removed according to the internet flag, and without it no
        // transport name is reported.
        if (internet) addCapability(12) else removeCapability(12)
    }.build()

    @Test
    fun transportTypes() {
        // Names come out in the method's fixed order, not in the order the transports were added;
        // six transports give five names, and no "other" appears beside the named ones.
        assertEquals(listOf("wifi", "ethernet", "vpn", "mobile", "bluetooth"), TaggedDelegate.getTransportTypes(capabilities(2, 0, 4, 3, 5, 1)))
        // A transport the method does not name yields "other".
        assertEquals(listOf("other"), TaggedDelegate.getTransportTypes(capabilities(6)))
        // Without the internet capability, or with no capabilities at all, the answer is "none"
        // whatever the transports.
        assertEquals(listOf("none"), TaggedDelegate.getTransportTypes(capabilities(1, internet = false)))
        assertEquals(listOf("none"), TaggedDelegate.getTransportTypes(null))
    }
}
