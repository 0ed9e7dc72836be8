/*
 * Handles camera capture results, image loading, stream loading and menu callbacks in one class,
 * picking its behaviour from the integer kind and keeping its working object in delegate. Each
 * constructor pairs a delegate with a kind. Each method casts delegate to the type it expects, so
 * a method works only on an instance built with a matching delegate. The use-case methods share
 * one LinkedHashMap of entries keyed by name, and the stream callbacks read and update the error
 * and retry fields of a shared StreamPeriod. Image processing takes a ProcessingInput, either
 * converting YUV to JPEG or copying JPEG bytes, and closes the captured image when it is done.
 */
package app.camera.internal

import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.os.StatFs
import android.util.Size

import androidx.appcompat.widget.j_2
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.concurrent.futures.CallbackToFutureAdapter

import app.camera.capture.ProcessingInput
import app.camera.codec.ImageConversionException
import app.camera.core.QuirkSet
import app.camera.core.SessionSettings
import app.camera.core.SessionSettingsBuilder
import app.camera.core.StreamSettings
import app.camera.core.UseCaseEntry
import app.camera.core.UseCaseSettings
import app.camera.processing.EncoderSession
import app.camera.processing.ImagePacket
import app.camera.processing.PendingTask
import app.camera.util.CameraLog
import app.camera.util.ExifData
import app.collector.ForwardingCollector
import app.concurrent.ResultCallback
import app.config.ConfigDescriptor
import app.config.ConfigSnapshot
import app.config.ConfigSource
import app.config.ConfigSources
import app.config.SnapshotOptions
import app.content.ContextHolder
import app.factory.InstanceFactory
import app.flow.SourceFlow
import app.image.codec.ImageConversions
import app.image.encode.TypeHandler
import app.image.loader.AssetFetcherFactory
import app.image.loader.LoaderFactory
import app.image.loader.LoaderRegistry
import app.image.loader.LocalLoader
import app.image.loader.SourceLoader
import app.image.loader.UriFetcherFactory
import app.image.loader.UriSourceLoader
import app.image.registry.HandlerEntry
import app.inject.Component
import app.inject.ComponentConfig
import app.inject.ComponentModule
import app.media.MalformedContentException
import app.media.exif.ExifReader
import app.menu.MenuCallback
import app.menu.MenuModel
import app.menu.SubMenuModel
import app.pool.BoundedPool
import app.stream.StreamException
import app.stream.StreamLoadable
import app.stream.StreamPeriod
import app.stream.StreamTask
import app.stream.TransportException
import app.stream.events.RefreshCallback
import app.stream.loader.LoadCallback
import app.stream.loader.LoadScheduler
import app.stream.loader.LoadTask
import app.stream.loader.ManifestParser
import app.stream.loader.RetryDecision
import app.stream.manifest.ManifestXmlParser
import app.stream.playback.PlaybackCallback
import app.stream.source.SourceInputStream
import app.video.RecordingOutput

import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.data.StreamAssetPathFetcher
import com.bumptech.glide.load.data.StreamLocalUriFetcher

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.BindException
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Implements every listed interface at once, but a call is meaningful only on an instance whose
 * kind and delegate match that call. Any other instance fails at the cast of delegate.
 */
class CameraCallbackHandler : ResultCallback, InstanceFactory, LoadCallback, RefreshCallback,
    LoaderFactory, AssetFetcherFactory, UriFetcherFactory, ManifestParser, PlaybackCallback,
    Flow<Any?>, MenuCallback {

    /**
     * Fixed at construction. onFailure, onSuccess and createModelLoader switch on it, and the
     * secondary constructors set it, for example 12 for the use-case map and 26 for a
     * RecordingOutput.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the object that each method casts to its own expected type. It is a var, so it can be
     * replaced after construction.
     */
    @JvmField
    var delegate: Any?

    constructor(delegate: Any?, kind: Int) {
        // The primary constructor stores both values as given, with no check that they fit
        // together.
        this.delegate = delegate
        this.kind = kind
    }

    /**
     * Wraps the context in a ContextHolder with a false flag under kind 4.
     */
    constructor(context: Context) : this(
        delegate = ContextHolder(context, false),
        kind = 4
    )

    constructor(outputOptions: RecordingOutput) : this(
        delegate = outputOptions,
        kind = 26
    )

    constructor(descriptor: ConfigDescriptor) : this(
        delegate = ConfigSources.from(descriptor),
        kind = 6
    )

    /**
     * The name argument is not used; the constructor starts an empty insertion-ordered map that
     * the use-case methods read and update.
     */
    constructor(name: String) : this(
        delegate = LinkedHashMap<String, UseCaseEntry>(),
        kind = 12
    )

    /**
     * For kind 17 the delegate is the IncorrectJpegMetadataQuirk taken from quirks, which may be
     * null. For any other kind it is a nested kind-17 handler, and processJpegBytes reads the
     * quirk through both levels of delegate.
     */
    constructor(quirks: QuirkSet, kind: Int) : this(
        delegate = when (kind) {
            17 -> quirks.get(IncorrectJpegMetadataQuirk::class.java) as IncorrectJpegMetadataQuirk?
            else -> CameraCallbackHandler(quirks, 17)
        },
        kind = kind
    )

    /**
     * Maps kind to a fresh delegate: 15 gives a BoundedPool of 5, 16 a CopyOnWriteArrayList, 19 an
     * ArrayList and 22 null. Every other kind gets an XmlPullParserFactory, which parseXmlFromUri
     * uses.
     */
    constructor(kind: Int) : this(
        when (kind) {
            15 -> BoundedPool(5)
            16 -> CopyOnWriteArrayList<Any>()
            19 -> ArrayList<Any>()
            22 -> null
            else -> {
                try {
                    XmlPullParserFactory.newInstance()
                } catch (e: XmlPullParserException) {
                    // A factory failure is rethrown unchecked, so construction fails instead of
                    // leaving the instance without a parser factory.
                    throw RuntimeException("Couldn't create XmlPullParserFactory instance", e)
                }
            }
        },
        kind
    )

    private fun ignoreFailure(e: Throwable) {}

    fun updateUseCase(
        name: String,
        sessionConfig: SessionSettings,
        useCaseConfig: UseCaseSettings,
        streamSettings: StreamSettings,
        captureTypes: List<Any?>
    ) {
        // Only names already in the map are replaced; an unknown name is ignored and adds nothing.
        @Suppress("UNCHECKED_CAST")
        val linkedHashMap = delegate as LinkedHashMap<String, UseCaseEntry>
        if (!linkedHashMap.containsKey(name)) {
            return
        }
        val entry = UseCaseEntry(sessionConfig, useCaseConfig, streamSettings, captureTypes)
        val previous = linkedHashMap[name]!!
        // The new entry inherits attached and active from the old one, so changing a use case's
        // settings does not change which state queries include it.
        entry.attached = previous.attached
        entry.active = previous.active
        linkedHashMap[name] = entry
    }

    @Throws(Exception::class)
    fun processImage(input: Any?): Any? {
        val processingInput = input as ProcessingInput
        val packet = processingInput.packet
        // The finally block closes the captured image whether processing succeeds or throws.
        // Callers must not touch packet.data after this returns.
        try {
            val format = packet.format
            return when (format) {
                // Only YUV_420_888 needs conversion. The converted packet is always reported as
                // JPEG, while the other formats keep their own.
                ImageFormat.YUV_420_888 -> convertYuvToJpeg(processingInput)
                // An unsupported format throws, but the image is still closed by the finally
                // block.
                ImageFormat.JPEG, ImageFormat.JPEG_R -> processJpegBytes(processingInput, format)
                else -> throw IllegalArgumentException("Unexpected format: $format")
            }
        } finally {
            (packet.data as CapturedImage).close()
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        (delegate as SourceFlow).collect(ForwardingCollector(collector, 0))
    }

    /**
     * Builds the snapshot from the delegate ConfigSource's toMap, paired with a fresh default
     * SnapshotOptions.
     */
    fun createSnapshot(): ConfigSnapshot {
        val map = (delegate as ConfigSource).toMap()
        val options = SnapshotOptions()
        return ConfigSnapshot(map).apply { this.options = options }
    }

    /**
     * Posts a StreamTask with argument 1 to the period's handler instead of running it on the
     * calling thread.
     */
    override fun scheduleRefresh() {
        val period = delegate as StreamPeriod
        period.handler.post(StreamTask(period, 1))
    }

    override fun createContentFetcher(uri: Uri): DataFetcher<InputStream> {
        return StreamLocalUriFetcher(delegate as ContentResolver, uri)
    }

    /**
     * Scans entries in list order and returns the handler of the first entry whose data class
     * equals type or is a supertype of it. For example, an entry for InputStream matches a
     * FileInputStream type. It returns null when nothing matches, and it is synchronized so
     * lookups are serialized on this instance.
     */
    @Synchronized
    fun getLoaderFor(type: Class<*>): TypeHandler? {
        (delegate as ArrayList<*>).forEach { entry ->
            if ((entry as HandlerEntry).dataClass.isAssignableFrom(type)) {
                return entry.handler
            }
        }
        return null
    }


    /**
     * Collects the session configs of entries that are both active and attached, in the map's
     * insertion order.
     */
    fun getActiveUseCaseState(): SessionSettingsBuilder {
        @Suppress("UNCHECKED_CAST")
        val linkedHashMap: LinkedHashMap<String, UseCaseEntry> =
            delegate as LinkedHashMap<String, UseCaseEntry>
        val activeAndAttachedUseCaseConfigs = SessionSettingsBuilder()
        val useCaseNames = ArrayList<String>()

        for ((key, value) in linkedHashMap) {
            if (value.active && value.attached) {
                activeAndAttachedUseCaseConfigs.add(value.sessionConfig)
                useCaseNames.add(key)
            }
        }

        useCaseNames.toString()
        CameraLog.debug("UseCaseAttachState")
        return activeAndAttachedUseCaseConfigs
    }


    override fun createAssetFetcher(
        assetManager: AssetManager,
        uri: String
    ): DataFetcher<InputStream> =
        StreamAssetPathFetcher(assetManager, uri)

    /**
     * Works like getActiveUseCaseState, but keeps every attached entry whether or not it is
     * active.
     */
    fun getAttachedUseCaseState(): SessionSettingsBuilder {
        @Suppress("UNCHECKED_CAST")
        val linkedHashMap: LinkedHashMap<String, UseCaseEntry> =
            delegate as LinkedHashMap<String, UseCaseEntry>
        val attachedUseCaseConfigs = SessionSettingsBuilder()
        val useCaseNames = ArrayList<String>()

        for ((key, value) in linkedHashMap) {
            if (value.attached) {
                attachedUseCaseConfigs.add(value.sessionConfig)
                useCaseNames.add(key)
            }
        }

        useCaseNames.toString()
        CameraLog.debug("UseCaseAttachState")
        return attachedUseCaseConfigs
    }

    /**
     * Builds a new Component from the module's config and context on every call.
     */
    override fun createSessionConfig(): Any? {
        val module = delegate as ComponentModule
        return Component(module.config as ComponentConfig, module.context as SharedState)
    }

    /**
     * Creates a new parser from the shared factory on each call. A null encoding lets the pull
     * parser detect it from the stream. Parse errors are rethrown as a manifest
     * MalformedContentException.
     */
    override fun parseXmlFromUri(uri: Uri, stream: SourceInputStream): Any? {
        return try {
            val parser: XmlPullParser = (delegate as XmlPullParserFactory).newPullParser()
            parser.setInput(stream, null)
            ManifestXmlParser(uri.toString()).parse(parser)
        } catch (e: XmlPullParserException) {
            throw MalformedContentException.forManifest(null, e)
        }
    }

    /**
     * Before preparation, the error is recorded as preparationError and loading stops. After
     * preparation, a BindException cause allows a retry while bindRetryCount is below 3, and any
     * other error becomes playbackError tagged with the track URI.
     */
    override fun onLoadError(
        loadable: LoadTask,
        elapsedMs: Long,
        durationMs: Long,
        error: IOException,
        errorCount: Int
    ): RetryDecision {
        val streamLoadable = loadable as StreamLoadable
        val period: StreamPeriod = delegate as StreamPeriod
        if (!period.prepared) {
            period.preparationError = error
        } else if (error.cause is BindException) {
            // Post-increment compares the old count: counts 0, 1 and 2 retry. The fourth bind
            // failure stops without recording any error.
            if (period.bindRetryCount++ < 3) {
                return LoadScheduler.RETRY
            }
        } else {
            period.playbackError = StreamException(streamLoadable.track.uri.toString(), error)
        }
        return LoadScheduler.DONT_RETRY
    }

    override fun onLoadCanceled(loadable: LoadTask, elapsedMs: Long, durationMs: Long, released: Boolean) {
    }

    /**
     * Kind 1 ignores the failure, kind 14 fails the future and kind 0 closes the held image. Every
     * other kind logs the failure and tells the encoder session that configuration failed.
     */
    override fun onFailure(e: Throwable) {
        when (kind) {
            1 -> return
            14 -> {
                @Suppress("UNCHECKED_CAST")
                (delegate as CallbackToFutureAdapter.Completer<Any?>).setException(e)
                return
            }
            0 -> {
                (delegate as CapturedImage).close()
                return
            }
            else -> {
                CameraLog.warn("VideoEncoderSession", "VideoEncoder configuration failed.", e)
                (delegate as EncoderSession).onConfigureFailed()
                return
            }
        }
    }

    /**
     * Kind 14 completes the future with result and kind 1 runs the pending task; every other kind
     * drops the result.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            14 -> {
                @Suppress("UNCHECKED_CAST")
                val completer = (delegate as CallbackToFutureAdapter.Completer<Any?>)
                try {
                    // A throw from set is passed to setException on the same object, so it is never lost.
                    completer.set(result)
                } catch (e: Throwable) {
                    completer.setException(e)
                }
                return
            }
            1 -> {
                (delegate as PendingTask).run()
                return
            }
            else -> {
                return
            }
        }
    }

    /**
     * Returns a read-only view of the useCaseConfig of each attached entry, in insertion order.
     * The list is built fresh on each call, so later map changes do not alter a view already
     * returned.
     */
    fun getActiveSessionKeys(): Collection<Any?> {
        val linkedHashMap = delegate as LinkedHashMap<*, *>
        val attachedUseCaseSessionKeys = ArrayList<Any?>()

        for ((_, value) in linkedHashMap) {
            if ((value as UseCaseEntry).attached) {
                attachedUseCaseSessionKeys.add(value.useCaseConfig)
            }
        }

        return Collections.unmodifiableCollection(attachedUseCaseSessionKeys)
    }

    /**
     * Uses the same selection as getActiveSessionKeys, but collects each attached entry's
     * sessionConfig instead.
     */
    fun getActiveSurfaces(): Collection<Any?> {
        val linkedHashMap = delegate as LinkedHashMap<*, *>
        val attachedUseCaseSurfaces = ArrayList<Any?>()

        for ((_, value) in linkedHashMap) {
            if ((value as UseCaseEntry).attached) {
                attachedUseCaseSurfaces.add(value.sessionConfig)
            }
        }

        return Collections.unmodifiableCollection(attachedUseCaseSurfaces)
    }

    /**
     * Reads free space in the output file's parent directory. A file with no parent fails the !!
     * check with a NullPointerException. That exception, like any RuntimeException from StatFs, is
     * logged and reported as Long.MAX_VALUE.
     */
    fun getAvailableStorageBytes(): Long {
        val outputOptions = delegate as RecordingOutput?
        return try {
            if (outputOptions == null) {
                throw AssertionError("Unknown OutputOptions: $outputOptions")
            }
            val parentFile: File = outputOptions.settings.file.parentFile!!
            val path = parentFile.path
            StatFs(path).availableBytes
        } catch (e: RuntimeException) {
            CameraLog.warn("OutputStorageImpl", "Fail to access the available bytes.", e)
            Long.MAX_VALUE
        }
    }

    /**
     * Returns the attached flag of the named entry; an unknown name gives false instead of
     * throwing.
     */
    fun isUseCaseActive(name: String): Boolean {
        @Suppress("UNCHECKED_CAST")
        val linkedHashMap: LinkedHashMap<String, UseCaseEntry> =
            delegate as LinkedHashMap<String, UseCaseEntry>
        return if (!linkedHashMap.containsKey(name)) {
            false
        } else linkedHashMap[name]!!.attached
    }

    /**
     * Stores an IOException with the message, chaining the cause only when one is given.
     */
    override fun setError(message: String?, cause: IOException?) {
        (delegate as StreamPeriod).preparationError =
            if (cause == null) IOException(message) else IOException(message, cause)
    }

    /**
     * The first TransportException switches the period to its fallback. After that, and for any
     * other error, the error is stored as playbackError, even when it is null.
     */
    override fun setLoadError(error: StreamException?) {
        val period = delegate as StreamPeriod
        if (error is TransportException && !period.fallbackAttempted) {
            StreamPeriod.retryWithFallback(period)
        } else {
            period.playbackError = error
        }
    }

    /**
     * A nonzero buffered position means data arrived: the first reader whose loadable is this same
     * object is cancelled, and the client state is set to 1. When nothing is buffered, the
     * fallback is tried once; if it was already tried, nothing happens.
     */
    override fun onLoadCompleted(loadable: LoadTask, elapsedMs: Long, durationMs: Long) {
        val streamLoadable = loadable as StreamLoadable
        val period = delegate as StreamPeriod
        val bufferedPosition = period.bufferedPositionUs()
        if (bufferedPosition != 0L) {
            for (index in period.readers.indices) {
                val reader = period.readers[index]
                if (reader.loadInfo.loadable === streamLoadable) {
                    reader.cancel()
                    break
                }
            }
            period.client.state = 1
        } else if (!period.fallbackAttempted) {
            StreamPeriod.retryWithFallback(period)
        }
    }

    /**
     * A submenu first closes its parent's whole root menu without the flag set. The call is then
     * passed on to the delegate's e, when e is not null.
     */
    override fun onMenuModeChanged(menu: MenuModel, closing: Boolean) {
        if (menu is SubMenuModel) {
            menu.parentMenu.getRootMenu().close(false)
        }
        val presenter = delegate as j_2
        val callback = presenter.e
        callback?.onMenuModeChanged(menu, closing)
    }

    /**
     * A menu that is the same object as the delegate's c gives false. Any other menu gets its
     * answer from e, or false when e is null.
     */
    override fun isCurrentItemSelected(menu: MenuModel): Boolean {
        val presenter = delegate as j_2
        return if (menu === presenter.c) {
            false
        } else {
            val callback = presenter.e
            callback?.isCurrentItemSelected(menu) ?: false
        }
    }

    /**
     * Kind 8 builds a LocalLoader over the AssetManager, with this as its asset fetcher factory.
     * Kind 9 builds one over Resources, backed by the registry's Uri to AssetFileDescriptor
     * loader. Every other kind returns a UriSourceLoader that uses this.
     */
    override fun createModelLoader(registry: LoaderRegistry): SourceLoader {
        return when (kind) {
            8 -> LocalLoader(
                0, delegate as AssetManager, this
            )
            9 -> {
                val descriptorLoader = registry.build(
                    Uri::class.java, AssetFileDescriptor::class.java
                )
                LocalLoader(delegate as Resources, descriptorLoader)
            }
            else -> UriSourceLoader(this)
        }
    }

    /**
     * Copies the first plane's whole buffer capacity into an array. When the quirk is present, it
     * walks the segment markers from offset 2 to find where the image data starts. The packet must
     * carry Exif, or requireNonNull throws.
     */
    fun processJpegBytes(input: ProcessingInput, format: Int): ImagePacket {
        val packet = input.packet
        val image = packet.data as CapturedImage
        // The delegate is the nested handler (kind 17) that holds the quirk.
        val fixer = (delegate as CameraCallbackHandler).delegate as IncorrectJpegMetadataQuirk?
        var exifStart = 0
        val buffer: ByteBuffer
        var jpegBytes: ByteArray
        if (fixer != null) {
            buffer = image.getPlanes()[0].getBuffer()
            val capacity = buffer.capacity()
            jpegBytes = ByteArray(capacity)
            buffer.rewind()
            // A duplicate with its limit lifted reads the whole capacity; the buffer keeps its limit.
            buffer.duplicate().also { it.clear() }.get(jpegBytes)
            var searchPos = 2
            var markerPos = 2
            // Walk the segment markers up to start-of-scan; if they are broken,
            // cut the data at the next start-of-image marker instead.
            while (true) {
                // The four-byte bound makes sure the marker and both length bytes lie inside the
                // array before they are read.
                if (markerPos + 4 <= capacity && jpegBytes[markerPos] == (-1).toByte()) {
                    if (jpegBytes[markerPos + 1] != (-38).toByte()) {
                        // Each byte is masked with 0xff because Kotlin bytes are signed. The
                        // big-endian length plus 2 skips the marker itself; for example, length
                        // bytes 0x00 0x10 move markerPos from 2 to 20.
                        markerPos += (((jpegBytes[markerPos + 2].toInt() and 0xff) shl 8) or
                            (jpegBytes[markerPos + 3].toInt() and 0xff)) + 2
                        continue
                    }
                } else {
                    while (true) {
                        val next = searchPos + 1
                        // Reaching the end without a match sets -1. That leaves jpegBytes
                        // untrimmed at full capacity.
                        if (next >= capacity) {
                            exifStart = -1
                            break
                        }
                        if (jpegBytes[searchPos] == (-1).toByte() && jpegBytes[next] == (-40).toByte()) {
                            exifStart = searchPos
                            break
                        }
                        searchPos = next
                    }
                    if (exifStart == -1) {
                        break
                    }
                }
                // Copies from exifStart up to the buffer's limit, not its capacity. When the walk
                // reached start-of-scan, exifStart is still 0, so only bytes past the limit are
                // dropped.
                jpegBytes = Arrays.copyOfRange(jpegBytes, exifStart, buffer.limit())
                break
            }
        } else {
            // Without the quirk, the full capacity is copied and no markers are checked.
            buffer = image.getPlanes()[0].getBuffer()
            jpegBytes = ByteArray(buffer.capacity())
            buffer.rewind()
            buffer.duplicate().also { it.clear() }.get(jpegBytes)
        }
        val exif = packet.exif
        Objects.requireNonNull(exif)
        return ImagePacket(
            jpegBytes,
            exif,
            format,
            packet.size,
            packet.cropRect,
            packet.rotationDegrees,
            packet.sensorToBufferTransform,
            packet.captureResult
        )
    }

    companion object {

        @JvmStatic
        fun convertYuvToJpeg(input: ProcessingInput): ImagePacket {
            val packet = input.packet
            val image = packet.data as CapturedImage
            val cropRect = packet.cropRect
            val jpegImage = try {
                ImageConversions.yuvToJpeg(
                    image, cropRect, input.jpegQuality, packet.rotationDegrees
                )
            } catch (e: ImageConversionException) {
                throw ImageProcessingException("Failed to encode the image to JPEG.", e)
            }
            val exif = try {
                ExifData(ExifReader(ByteArrayInputStream(jpegImage)))
            } catch (e: IOException) {
                throw ImageProcessingException("Failed to extract Exif from YUV-generated JPEG", e)
            }
            val size = Size(cropRect.width(), cropRect.height())
            val rect = Rect(0, 0, cropRect.width(), cropRect.height())
            val transform = packet.sensorToBufferTransform
            val matrix = Matrix(transform).apply {
                postTranslate(-(cropRect.left.toFloat()), -(cropRect.top.toFloat()))
            }
            return ImagePacket(
                jpegImage,
                exif,
                ImageFormat.JPEG,
                size,
                rect,
                packet.rotationDegrees,
                matrix,
                packet.captureResult
            )
        }
    }
}
