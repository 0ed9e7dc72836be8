/*
 * Implements many unrelated callback and factory interfaces in one class, where the integer kind
 * picks the role and delegate holds the one object that role works on. Callers build it with the
 * kind they need and, if required, a delegate; the single-int constructor supplies a default
 * collection or state holder for some kinds. Each overridden method casts delegate to the type its
 * role expects, so calling a method from another role fails with ClassCastException. onSuccess,
 * onFailure, attachCompleter and createLoader also branch on kind, so one interface method serves
 * several roles. The companion adds a standalone helper that turns network capabilities into
 * transport labels.
 */
package app.wrapper

import activityresult.ActivityResultHandler

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetManager
import android.media.MediaCodec
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView

import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.z0_2
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller

import assembly.Assembly
import assembly.Component

import audio.AudioSource

import boundary.BoundaryInterfaces

import camerastate.CameraState
import camerastate.ClearedState
import camerastate.FinalState
import camerastate.InitialState
import camerastate.RankedState

import codec.CodecErrorReporter

import com.android.billingclient.api.ProxyBillingActivityV2
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.data.FileDescriptorAssetPathFetcher
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher
import com.google.android.gms.internal.play_billing.zzco
import com.google.android.gms.internal.play_billing.zze

import config.ConfigFactory

import core.Options
import core.Resource

import errors.UnexpectedStateException

import eventstore.EventDatabaseHelper

import futures.FutureCallback
import futures.FutureChain
import futures.ListFuture

import imageheader.ByteReader
import imageheader.EndOfStreamException

import inject.InstanceProvider
import inject.Provider

import lens.LensFacingFilter

import loadstate.LoaderState

import logging.Logger

import modelloader.AssetFetcherFactory
import modelloader.AssetModelLoader
import modelloader.LoaderRegistry
import modelloader.ModelCache
import modelloader.ModelLoader
import modelloader.ModelLoaderFactory
import modelloader.UriFetcherFactory
import modelloader.UriModelLoader

import parts.Part

import preload.PreloadTask

import profile.ProfileResultCallback

import stateflow.AtomicState

import stateflowinternal.Symbols

import upstream.LoadErrorAction
import upstream.Loadable
import upstream.Loader
import upstream.LoaderCallback

import util.PeerCreator
import util.Preconditions

import video.FirstFrameTask
import video.FrameListener
import video.VideoRenderer

import webmessage.MessageListener
import webmessage.MessagePayload

import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.lang.reflect.InvocationHandler
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.LinkedHashSet
import java.util.concurrent.TimeoutException

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface.WebMessagePayloadType
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface

class TaggedDelegate : WebMessageListenerBoundaryInterface, FutureCallback<Any?>, ConfigFactory, ModelLoaderFactory,
    AssetFetcherFactory, UriFetcherFactory, ProfileResultCallback, ByteReader, CallbackToFutureAdapter.Resolver<Any?>,
    Provider, LoaderCallback, FrameListener, WebViewProviderFactory, ActivityResultHandler<ActivityResult> {

    // Selects which of the implemented roles this instance serves; delegate is the object for that role.
    @JvmField
    val kind: Int

    /**
     * Starts null unless a constructor sets it, and each method casts it to the type its role
     * needs, so it must be set before any such method runs.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * The flag argument is ignored, so delegate stays null until the caller assigns it, as
     * onPostMessage does for port wrappers.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Fixes kind at 28 and takes the delegate from the params object's a field, cast to zzco.
     */
    constructor(params: com.android.billingclient.api.u_2) {
        kind = 28
        delegate = params.a as zzco?
    }

    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Picks a default delegate by kind: 4 gets an ArrayDeque, 9 a ModelCache built with 500L, 21
     * an ArrayList, 23 an AtomicState starting at InitialState, and every other kind a
     * LinkedHashSet, which is what addLensFacing expects.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            4 -> delegate = ArrayDeque<Any>()
            9 -> delegate = ModelCache(500L)
            21 -> delegate = ArrayList<Any>()
            23 -> delegate = AtomicState(InitialState.INSTANCE)
            else -> delegate = LinkedHashSet<Any>()
        }
    }

    /**
     * Handles the result of an activity launched for the billing proxy activity, and finishes that
     * activity on every path.
     */
    override fun callback(activityResult: ActivityResult) {
        val proxyActivity = delegate as ProxyBillingActivityV2
        val intent = activityResult.data
        // The response code comes from the returned intent and is read before anything else,
        // because it is both forwarded and tested below.
        val responseCode = zze.zzf(intent, "ProxyBillingActivityV2").a
        val resultReceiver = proxyActivity.c
        // The c field of the proxy activity may be null, in which case nothing is forwarded but
        // the check and finish below still run.
        if (resultReceiver != null) {
            resultReceiver.send(responseCode, intent?.extras)
        }
        val resultCode = activityResult.resultCode
        // Logs only when the activity did not return RESULT_OK or the response code is nonzero; a
        // successful result with response code 0 finishes without logging.
        if (resultCode != Activity.RESULT_OK || responseCode != 0) {
            zze.zzl(
                "ProxyBillingActivityV2",
                "Alternative billing only dialog finished with resultCode " + resultCode +
                    " and billing's responseCode: " + responseCode
            )
        }
        proxyActivity.finish()
    }

    /**
     * Runs only when the renderer has an output surface; with no surface nothing is posted and
     * renderedFirstFrame stays unchanged.
     */
    override fun onSurfaceReady() {
        val renderer = delegate as VideoRenderer
        val surface = renderer.outputSurface
        if (surface != null) {
            val eventDispatcher = renderer.eventDispatcher
            val handler = eventDispatcher.handler
            // The first-frame task is posted only when the dispatcher has a handler, but
            // renderedFirstFrame is set either way, so a missing handler still marks the first
            // frame as rendered.
            if (handler != null) {
                val currentTime = SystemClock.elapsedRealtime()
                handler.post(FirstFrameTask(eventDispatcher, surface, currentTime, 0))
            }
            renderer.renderedFirstFrame = true
        }
    }

    /**
     * CallbackToFutureAdapter calls this once when building its future and uses the returned
     * string as a debug tag; kind 16 binds to a FutureChain and every other kind to a ListFuture.
     */
    @Suppress("UNCHECKED_CAST")
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        when (kind) {
            16 -> {
                val chainingFuture = delegate as FutureChain
                // Rejects a second attach, since a completer already stored means the result was
                // bound before.
                Preconditions.checkState(chainingFuture.completer == null, "The result can only set once!")
                chainingFuture.completer = completer
                return "FutureChain[$chainingFuture]"
            }

            else -> {
                val listListeningFuture = delegate as ListFuture
                Preconditions.checkState(listListeningFuture.completer == null, "The result can only set once!")
                listListeningFuture.completer = completer
                return "ListFuture[$listListeningFuture]"
            }
        }
    }

    /**
     * Asks the wrapped provider factory for a WebView provider and wraps the returned object as a
     * WebViewProviderBoundaryInterface proxy.
     */
    override fun createWebView(webView: WebView): WebViewProviderBoundaryInterface {
        return BoundaryInterfaces.wrap(
            WebViewProviderBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).createWebView(webView)
        ) as WebViewProviderBoundaryInterface
    }

    @Throws(IOException::class)
    override fun readUInt16(): Int {
        // Kotlin evaluates the left operand first, so the first byte is the high one: bytes 0x12
        // then 0x34 give 0x1234, which is 4660.
        return (readUInt8().toInt() shl 8) or readUInt8().toInt()
    }

    override fun getWebViewFeatures(): Array<String> {
        return (delegate as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    override fun openUri(contentUri: Uri): DataFetcher<*> {
        // Used by UriModelLoader through this factory; delegate must hold the ContentResolver.
        return FileDescriptorLocalUriFetcher(delegate as ContentResolver, contentUri)
    }

    /**
     * Receives profile installer progress codes; codes not listed map to an empty name, and the
     * code is handed to the receiver in every case.
     */
    override fun reportResult(progressState: Int, data: Serializable?) {
        val resultStr: String = when (progressState) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only these three failure codes are logged, and data is cast to Throwable, so for them it
        // must be a Throwable or null.
        if (progressState == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND ||
            progressState == ProfileInstaller.RESULT_IO_EXCEPTION ||
            progressState == ProfileInstaller.RESULT_PARSE_EXCEPTION
        ) {
            Log.e("ProfileInstaller", resultStr, data as Throwable?)
        }
        (delegate as ProfileInstallReceiver).setResultCode(progressState)
    }

    /**
     * Builds a new EventDatabaseHelper on each call, using the Context that the delegate's
     * InstanceProvider holds.
     */
    override fun get(): Any {
        val context = (delegate as InstanceProvider).instance as Context
        return EventDatabaseHelper(context, "com.google.android.datatransport.events", EventDatabaseHelper.SCHEMA_VERSION)
    }

    override fun getStatics(): StaticsBoundaryInterface {
        return BoundaryInterfaces.wrap(
            StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface
    }

    override fun getSupportedFeatures(): Array<String> {
        // Declares the message listener features this listener supports: string messages and
        // array-buffer messages.
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    @Throws(IOException::class)
    override fun readUInt8(): Short {
        // InputStream.read returns -1 at end of stream, which becomes EndOfStreamException, so any
        // returned value lies in 0..255.
        val read = (delegate as InputStream).read()
        if (read == -1) {
            throw EndOfStreamException()
        }
        return read.toShort()
    }

    /**
     * When a surface exists, clearing it is recorded as one dropped buffer through
     * updateDroppedBufferCounters(0, 1).
     */
    override fun clearSurface() {
        val renderer = delegate as VideoRenderer
        if (renderer.outputSurface != null) {
            renderer.updateDroppedBufferCounters(0, 1)
        }
    }

    override fun openAsset(assetManager: AssetManager, assetPath: String): DataFetcher<*> {
        return FileDescriptorAssetPathFetcher(assetManager, assetPath)
    }

    @Throws(IOException::class)
    override fun readFully(length: Int, buffer: ByteArray): Int {
        // Keeps reading until length bytes arrive or the stream ends, since one read may return
        // fewer bytes than asked.
        var bytesRead = 0
        var result = 0
        while (bytesRead < length) {
            result = (delegate as InputStream).read(buffer, bytesRead, length - bytesRead)
            if (result == -1) {
                break
            }
            bytesRead += result
        }
        // Throws only when the stream ended before any byte was read; asking for 10 bytes with 4
        // left returns 4, and asking at end of stream throws.
        if (bytesRead == 0 && result == -1) {
            throw EndOfStreamException()
        }
        return bytesRead
    }

    override fun buildConfig(): Any {
        // Reads the parts and components from the params fields and passes them to Assembly in the
        // order b, c, d, e, then f, g, then h, which differs from the order they are read here.
        val params = delegate as z0_2
        val firstPart = params.b as Part?
        val firstComponent = params.f as Component?
        val secondComponent = params.g as Component?
        val secondPart = params.c as Part?
        val thirdPart = params.d as Part?
        val fourthPart = params.e as Part?
        val options = params.h as Options?
        return Assembly(firstPart, secondPart, thirdPart, fourthPart, firstComponent, secondComponent, options)
    }

    /**
     * Reports every load error to the task's listener and returns DONT_RETRY, so the error count
     * never leads to a retry.
     */
    override fun handleLoadError(
        loadable: Loadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int
    ): LoadErrorAction {
        (delegate as PreloadTask).listener.onError(error)
        return Loader.DONT_RETRY
    }

    /**
     * Nothing is done on cancellation, so the task's listener gets no call in that case.
     */
    override fun onLoadCanceled(
        loadable: Loadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        released: Boolean
    ) {
    }

    @Suppress("UNCHECKED_CAST")
    override fun onFailure(t: Throwable) {
        // Kind 2 closes the resource, kind 11 settles a completer, kind 25 handles the audio
        // source case, and every other kind forwards to a codec error reporter.
        when (kind) {
            2 -> (delegate as Resource).close()

            11 -> {
                val completer = delegate as CallbackToFutureAdapter.Completer<Any?>
                // A timeout is passed on as an exception, while any other failure completes the
                // future with an empty list, so callers see an empty result and not an error.
                if (t is TimeoutException) {
                    completer.setException(t)
                } else {
                    completer.set(Collections.emptyList<Any>())
                }
            }

            25 -> {
                String.format(
                    "An error occurred while attempting to release audio source: 0x%x",
                    (delegate as AudioSource).hashCode()
                )
                Logger.debug("Recorder")
            }

            else -> {
                // For other kinds, delegate is another TaggedDelegate whose own delegate is the
                // CodecErrorReporter; MediaCodec.CodecException is reported with code 1 and other
                // throwables with code 0.
                val reporterHolder = delegate as TaggedDelegate
                if (t is MediaCodec.CodecException) {
                    (reporterHolder.delegate as CodecErrorReporter).report(1, t.message, t)
                } else {
                    (reporterHolder.delegate as CodecErrorReporter).report(0, t.message, t)
                }
            }
        }
    }

    /**
     * Converts a raw message from WebView into a MessagePayload with port wrappers and passes it
     * to the delegate MessageListener together with a reply proxy.
     */
    override fun onPostMessage(
        webView: WebView,
        webMessageInternal: InvocationHandler,
        uri: Uri,
        isMainFrame: Boolean,
        jsReplyProxyInternal: InvocationHandler
    ) {
        val webMessageBoundaryInterface = BoundaryInterfaces.wrap(
            WebMessageBoundaryInterface::class.java,
            webMessageInternal
        ) as WebMessageBoundaryInterface
        val portObjects = webMessageBoundaryInterface.ports
        // Each port is wrapped in a kind 19 TaggedDelegate whose delegate is the port's boundary
        // proxy, keeping the ports in the order WebView gave them.
        val ports = arrayOfNulls<TaggedDelegate>(portObjects.size)
        for (i in portObjects.indices) {
            val portObject = portObjects[i]
            val portImpl = TaggedDelegate(19, false)
            portImpl.delegate = BoundaryInterfaces.wrap(
                WebMessagePortBoundaryInterface::class.java,
                portObject
            ) as WebMessagePortBoundaryInterface
            ports[i] = portImpl
        }
        val webMsg: MessagePayload?
        if (WebFeatures.MESSAGE_PAYLOAD.isSupportedByWebView()) {
            val webMessagePayload = BoundaryInterfaces.wrap(
                WebMessagePayloadBoundaryInterface::class.java,
                webMessageBoundaryInterface.messagePayload
            ) as WebMessagePayloadBoundaryInterface
            val type = webMessagePayload.type
            if (type != WebMessagePayloadType.TYPE_STRING) {
                if (type != WebMessagePayloadType.TYPE_ARRAY_BUFFER) {
                    webMsg = null
                } else {
                    webMsg = MessagePayload(webMessagePayload.asArrayBuffer, ports)
                }
            } else {
                webMsg = MessagePayload(webMessagePayload.asString, ports)
            }
        } else {
            webMsg = MessagePayload(webMessageBoundaryInterface.data, ports)
        }
        if (webMsg != null) {
            val jsReplyProxy: IsomorphicObjectBoundaryInterface = BoundaryInterfaces.wrap(
                JsReplyProxyBoundaryInterface::class.java,
                jsReplyProxyInternal
            ) as JsReplyProxyBoundaryInterface
            // The reply proxy is taken from the boundary object's peer, with PeerCreator passed in
            // to build it.
            val replyProxy = jsReplyProxy.getOrCreatePeer(PeerCreator(jsReplyProxy, 1)) as JsReplyProxyAdapter?
            (delegate as MessageListener).onPostMessage(webView, webMsg, uri, isMainFrame, replyProxy)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        // Kind 11 completes its completer with the list result, kind 25 handles the released audio
        // source, and kinds 2 and others ignore success.
        when (kind) {
            2 -> {
            }

            11 -> {
                val list = result as List<*>
                // Copies the list so that later changes to the source list do not change the value
                // held by the future.
                val copy = ArrayList<Any?>(list)
                (delegate as CallbackToFutureAdapter.Completer<Any?>).set(copy)
            }

            25 -> {
                String.format(
                    "Released audio source successfully: 0x%x",
                    (delegate as AudioSource).hashCode()
                )
                Logger.debug("Recorder")
            }

            else -> {
            }
        }
    }

    /**
     * Reads the raw slot of the AtomicState and turns the NO_VALUE sentinel into null, so null
     * means no state has been stored.
     */
    fun getCameraState(): CameraState? {
        val flowState = delegate as AtomicState
        val noValue = Symbols.NO_VALUE
        val value = AtomicState.VALUE_UPDATER.get(flowState)
        return (if (value === noValue) null else value) as CameraState?
    }

    @Suppress("UNCHECKED_CAST")
    fun addLensFacing(lensFacing: Int) {
        // -1 is rejected; delegate must be the LinkedHashSet that the single-int constructor
        // creates for kinds other than 4, 9, 21 and 23.
        Preconditions.checkState(lensFacing != -1, "The specified lens facing is invalid.")
        (delegate as LinkedHashSet<Any>).add(LensFacingFilter(lensFacing))
    }

    /**
     * Retries a compare-and-set until the state is swapped without interference, so concurrent
     * callers each see a consistent current state.
     */
    fun updateState(newState: CameraState) {
        var flowState: AtomicState
        var expected: Any?
        var update: Any
        do {
            flowState = delegate as AtomicState
            val noValue = Symbols.NO_VALUE
            update = noValue
            expected = AtomicState.VALUE_UPDATER.get(flowState)
            if (expected === noValue) {
                expected = null
            }
            var next = expected as CameraState?
            if (next !is ClearedState && next != InitialState.INSTANCE) {
                if (next !is RankedState) {
                    if (next !is FinalState) {
                        // Any other current value, including no stored value, throws
                        // UnexpectedStateException.
                        throw UnexpectedStateException()
                    }
                } else {
                    val highestPriority = next.priority
                    if (newState.priority > highestPriority) {
                        next = newState
                    }
                }
            } else {
                next = newState
            }
            // null is mapped back to the sentinel, because the slot holds NO_VALUE and not null,
            // and the compare would fail otherwise.
            if (expected == null) {
                expected = noValue
            }
            if (next != null) {
                update = next
            }
        } while (!flowState.compareAndSet(expected, update))
    }

    /**
     * Negative counts skip nothing and return 0; the result is how many bytes were actually passed
     * over.
     */
    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        if (n < 0L) {
            return 0L
        }
        var remaining = n
        while (remaining > 0L) {
            val stream = delegate as InputStream
            val skipped = stream.skip(remaining)
            if (skipped > 0L) {
                remaining -= skipped
                continue
            }
            // When skip makes no progress, one byte is read to move forward or detect end of
            // stream; for example, with n = 10, a skip of 6 and then 0 is followed by single-byte
            // reads until 10 bytes are covered or EOF.
            if (stream.read() == -1) {
                break // EOF
            }
            remaining -= 1L
        }
        return n - remaining
    }

    /**
     * The ready flag is read under LoaderState.lock so that its value is read consistently with
     * other threads using that lock.
     */
    override fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val task = delegate as PreloadTask
        val ready = synchronized(LoaderState.lock) {
            LoaderState.ready
        }
        if (!ready) {
            // If the loader is not ready, the completed load is reported as an IOException
            // wrapping ConcurrentModificationException rather than completing the task.
            val e = IOException(ConcurrentModificationException())
            task.listener.onError(e)
        } else {
            task.complete()
        }
    }

    override fun createLoader(registry: LoaderRegistry): ModelLoader {
        // Kind 8 builds an asset loader over the delegate AssetManager and any other kind builds a
        // URI loader; both get this object, so they rely on openAsset or openUri here.
        return when (kind) {
            8 -> AssetModelLoader(0, delegate as AssetManager, this)
            else -> UriModelLoader(this)
        }
    }

    companion object {
        @JvmField
        var instance: TaggedDelegate? = null

        /**
         * A null capabilities object, or one lacking NET_CAPABILITY_INTERNET, gives only "none".
         */
        @JvmStatic
        fun getTransportTypes(capabilities: NetworkCapabilities?): ArrayList<String> {
            val list = ArrayList<String>()
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // Labels follow a fixed order, and several can appear. Wi-Fi and VPN together give
                // ["wifi", "vpn"]. Wi-Fi and Wi-Fi Aware both map to a single "wifi".
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                ) {
                    list.add("wifi")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    list.add("ethernet")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    list.add("vpn")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    list.add("mobile")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    list.add("bluetooth")
                }
                // When the capability is present but none of the checked transports are, the list
                // holds "other".
                if (list.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    list.add("other")
                }
                if (list.isEmpty()) {
                    list.add("none")
                }
                return list
            }
            // Reached when capabilities is null or lacks NET_CAPABILITY_INTERNET.
            list.add("none")
            return list
        }
    }
}
