/*
 * Tests CameraCallbackHandler and TaggedDelegate as Glide data fetcher and model loader factories,
 * as a lookup over a list of type handlers, and as a byte reader over an InputStream. Fetcher
 * tests get their bytes from Robolectric's shadow content resolver and check each fetcher's
 * dataClass; loader tests use a LoaderRegistry whose entries decide what the resources handler can
 * build. Byte reader tests feed a stream that gives one byte per read and never skips, which
 * exercises both the reader's looping and its reading in place of skipping.
 */
package app.wrapper

import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.ParcelFileDescriptor
import app.camera.internal.CameraCallbackHandler
import app.image.encode.TypeHandler
import app.image.loader.LoaderRegistry
import app.image.loader.LocalLoader
import app.image.loader.UriSourceLoader
import app.image.registry.HandlerEntry
import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import imageheader.EndOfStreamException
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import modelloader.AssetModelLoader
import modelloader.UriModelLoader
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoaderJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("content://media/1")

    @Test
    fun fetcherFactories() {
        // The shadow resolver serves these bytes for the URI, so the fetcher needs no real
        // provider.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        var loaded: InputStream? = null
        // loaded is read right after the call, so the fetcher delivers its stream within loadData;
        // a failure is rethrown and fails the test.
        CameraCallbackHandler(app.contentResolver, 0).createContentFetcher(uri).loadData(Priority.NORMAL,
            object : DataFetcher.DataCallback<InputStream> {
                override fun onDataReady(data: InputStream?) { loaded = data }
                override fun onLoadFailed(e: Exception) = throw e
            })
        assertArrayEquals(byteArrayOf(1, 2, 3), loaded!!.readBytes())
        // The content and asset fetchers from CameraCallbackHandler yield InputStream, while
        // TaggedDelegate's URI and asset openers yield ParcelFileDescriptor and
        // AssetFileDescriptor.
        assertEquals(InputStream::class.java, CameraCallbackHandler(app.assets, 0).createAssetFetcher(app.assets, "a.png").dataClass)
        assertEquals(ParcelFileDescriptor::class.java, TaggedDelegate(app.contentResolver, 0).openUri(uri).dataClass)
        assertEquals(AssetFileDescriptor::class.java, TaggedDelegate(app.assets, 0).openAsset(app.assets, "b.png").dataClass)
    }

    @Test
    fun modelLoaderFactories() {
        val registry = LoaderRegistry()
        // The asset handler builds a LocalLoader over the asset manager and uses itself as that
        // loader's factory.
        val assetHandler = CameraCallbackHandler(app.assets, 8)
        val local = assetHandler.createModelLoader(registry) as LocalLoader
        assertSame(app.assets, local.assetManager)
        assertSame(assetHandler, local.factory)
        val resourceHandler = CameraCallbackHandler(app.resources, 9)
        // The resources handler needs a Uri to AssetFileDescriptor entry in the registry; without
        // one it throws IllegalArgumentException, and once uriHandler is appended it builds a
        // loader that wraps that entry.
        assertThrows(IllegalArgumentException::class.java) { resourceHandler.createModelLoader(registry) }
        val uriHandler = CameraCallbackHandler(app.contentResolver, 3)
        registry.append(Uri::class.java, AssetFileDescriptor::class.java, uriHandler)
        val byResources = resourceHandler.createModelLoader(registry) as LocalLoader
        assertSame(app.resources, byResources.resources)
        assertSame(uriHandler, (byResources.uriLoader as UriSourceLoader).factory)

        // Each delegate's loader keeps the delegate itself as its factory.
        val assetDelegate = TaggedDelegate(app.assets, 8)
        assertSame(assetDelegate, (assetDelegate.createLoader(registry) as AssetModelLoader).factory)
        val uriDelegate = TaggedDelegate(app.contentResolver, 3)
        assertSame(uriDelegate, (uriDelegate.createLoader(registry) as UriModelLoader).factory)
    }

    @Test
    fun handlerLookupTakesTheFirstAssignableEntry() {
        val handler = CameraCallbackHandler(19)
        val forText = TypeHandler()
        @Suppress("UNCHECKED_CAST")
        (handler.delegate as ArrayList<Any>).addAll(listOf(HandlerEntry(CharSequence::class.java, forText), HandlerEntry(String::class.java, TypeHandler())))
        assertSame(forText, handler.getLoaderFor(String::class.java))
        assertNull(handler.getLoaderFor(Integer::class.java))
    }

    /** Gives at most one byte a read, and skips nothing. */
    private fun trickle(vararg bytes: Int) = object : FilterInputStream(ByteArrayInputStream(ByteArray(bytes.size) { bytes[it].toByte() })) {
        // Capping each read at one byte forces the reader to loop until it has the bytes it asked
        // for.
        override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1))
        // A stream that never skips makes the reader read bytes in order to pass over them.
        override fun skip(n: Long) = 0L
    }

    @Test
    fun byteReader() {
        // Two bytes are combined big-endian, so 0x12 then 0x34 gives 0x1234, and the single byte
        // 0xff reads as 255, unsigned; a read past the end throws.
        val reader = TaggedDelegate(trickle(0x12, 0x34, 0xff), 0)
        assertEquals(0x1234, reader.readUInt16())
        assertEquals(0xff.toShort(), reader.readUInt8())
        assertThrows(EndOfStreamException::class.java) { reader.readUInt8() }
        // A zero-length readFully returns 0 even at end of stream, but asking for 2 bytes when
        // none remain throws.
        assertEquals(0, reader.readFully(0, ByteArray(0)))
        assertThrows(EndOfStreamException::class.java) { reader.readFully(2, ByteArray(2)) }

        val buffer = ByteArray(4)
        // When some but not all bytes arrive, readFully returns the count, here 3 of 4, and leaves
        // the rest of the buffer untouched.
        assertEquals(3, TaggedDelegate(trickle(1, 2, 3), 0).readFully(4, buffer))
        assertArrayEquals(byteArrayOf(1, 2, 3, 0), buffer)

        val skipping = TaggedDelegate(trickle(1, 2, 3, 4), 0)
        // A negative skip gives 0; skip(2) still reports 2 though the stream skips nothing, so the
        // next byte is 3, and skip(10) stops at the one byte left.
        assertEquals(0L, skipping.skip(-1))
        assertEquals(2L, skipping.skip(2))
        assertEquals(3.toShort(), skipping.readUInt8())
        assertEquals(1L, skipping.skip(10))
    }
}
