/*
 * Robolectric tests for CameraCallbackHandler, which each test builds from different arguments and
 * kind numbers. The tests cover use-case attach and active filtering, and YUV and JPEG image
 * processing. They also check that images are closed on failure, that future callbacks behave per
 * kind, the free storage for a recording file, and menu callbacks.
 */
package app.camera.internal

import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.util.Size
import androidx.appcompat.widget.j_2
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.camera.capture.ProcessingInput
import app.camera.core.QuirkSet
import app.camera.core.SessionSettings
import app.camera.core.StreamSettings
import app.camera.core.UseCaseEntry
import app.camera.core.UseCaseSettings
import app.camera.processing.EncoderSession
import app.camera.processing.ImagePacket
import app.camera.processing.PendingTask
import app.camera.util.ExifData
import app.media.exif.ExifReader
import app.menu.MenuCallback
import app.menu.MenuModel
import app.menu.SubMenuModel
import app.video.RecordingOutput
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/**
 * Native graphics mode lets BitmapFactory decode the JPEG that the YUV test produces.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraJobsTest {

    /**
     * An entry with fresh settings objects and no capture types, with both flags set as given.
     */
    private fun entry(attached: Boolean, active: Boolean) =
        UseCaseEntry(SessionSettings(), UseCaseSettings(), StreamSettings(), emptyList()).also {
            it.attached = attached
            it.active = active
        }

    @Test
    fun useCaseAttachState() {
        val handler = CameraCallbackHandler("camera")
        @Suppress("UNCHECKED_CAST")
        val entries = handler.delegate as LinkedHashMap<String, UseCaseEntry>
        val attachedOnly = entry(attached = true, active = false)
        // a is active but not attached, b is both, and c is attached only.
        entries["a"] = entry(attached = false, active = true)
        entries["b"] = entry(attached = true, active = true)
        entries["c"] = attachedOnly

        val newSession = SessionSettings()
        // Updating b swaps in newSession. The unknown id adds nothing, as the key check below
        // shows, and b keeps its place.
        handler.updateUseCase("b", newSession, UseCaseSettings(), StreamSettings(), emptyList())
        handler.updateUseCase("unknown", SessionSettings(), UseCaseSettings(), StreamSettings(), emptyList())

        assertEquals(listOf("a", "b", "c"), entries.keys.toList())
        // Only b is both attached and active, so a, which is active without being attached, is
        // left out.
        assertEquals(listOf(newSession), handler.getActiveUseCaseState().settings)
        // Attached states follow map order: b's new session, then c's.
        assertEquals(listOf(newSession, attachedOnly.sessionConfig), handler.getAttachedUseCaseState().settings)
        assertEquals(listOf(newSession, attachedOnly.sessionConfig), handler.getActiveSurfaces().toList())
        // The last session key is c's use-case config.
        assertSame(attachedOnly.useCaseConfig, handler.getActiveSessionKeys().last())
        // The surfaces collection refuses changes.
        assertThrows(UnsupportedOperationException::class.java) { (handler.getActiveSurfaces() as MutableCollection).clear() }
        // A use case counts as active only with both flags; unknown ids are false.
        assertTrue(handler.isUseCaseActive("b"))
        assertFalse(handler.isUseCaseActive("a"))
        assertFalse(handler.isUseCaseActive("unknown"))
    }

    /**
     * A plane filled with one byte value, with the given row stride and pixel stride 1.
     */
    private fun plane(size: Int, value: Int, rowStride: Int) =
        CapturedImage.Plane(ByteBuffer.wrap(ByteArray(size) { value.toByte() }), rowStride, 1)

    /**
     * Every packet is 16 by 12 with crop (2, 4)-(10, 10), rotation 90 and JPEG quality 90.
     */
    private fun packet(image: CapturedImage, format: Int, exif: ExifData? = null) =
        ProcessingInput(ImagePacket(image, exif, format, Size(16, 12), Rect(2, 4, 10, 10), 90, Matrix(), null), 90)

    @Test
    fun yuvImageBecomesCroppedJpegWithOrientation() {
        // Y is 16 x 12 = 192 bytes of 200 at stride 16; U and V are 8 x 6 = 48 bytes of 128 at
        // stride 8, giving a flat grey.
        val image = CapturedImage(16, 12, arrayOf(plane(192, 200, 16), plane(48, 128, 8), plane(48, 128, 8)))
        val out = CameraCallbackHandler(QuirkSet(emptyList()), 0).processImage(packet(image, 35)) as ImagePacket

        val jpeg = out.data as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Crop size: 10 - 2 by 10 - 4 gives 8 by 6.
        assertEquals(8 to 6, bitmap.width to bitmap.height)
        // The format becomes 256 and the size matches the crop.
        assertEquals(256, out.format)
        assertEquals(Size(8, 6), out.size)
        // The crop now covers the whole output buffer.
        assertEquals(Rect(0, 0, 8, 6), out.cropRect)
        // The 90-degree rotation is recorded as Exif orientation, not applied to pixels, since the
        // bitmap stays 8 wide.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, out.exif!!.reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        // The transform sends the crop's top-left sensor point (2, 4) to the buffer origin.
        val point = floatArrayOf(2f, 4f).also { out.sensorToBufferTransform.mapPoints(it) }
        assertArrayEquals(floatArrayOf(0f, 0f), point, 0f)
        // The source image is closed after conversion.
        assertTrue(image.closed)
    }

    /**
     * A single-plane image whose buffer limit cuts off the trailing bytes.
     */
    private fun jpegImage(bytes: ByteArray, limit: Int) =
        CapturedImage(4, 4, arrayOf(CapturedImage.Plane(ByteBuffer.wrap(bytes).limit(limit) as ByteBuffer, 0, 1)))

    @Test
    fun jpegBytesAreCopiedAndTrimmedOnlyWithTheQuirk() {
        val exif = ExifData(ExifReader(ByteArrayInputStream(ByteArray(0))))
        val broken = byteArrayOf(-1, -40, 0, 7, -1, -40, 1, 2, 3, 4, 5, 6)
        val intact = byteArrayOf(-1, -40, -1, -38, 9, 8, 7, 6)
        val quirks = QuirkSet(listOf(IncorrectJpegMetadataQuirk()))

        // Without the quirk, the result equals the whole broken array and the same exif object is
        // passed through.
        val plain = CameraCallbackHandler(QuirkSet(emptyList()), 0).processImage(packet(jpegImage(broken, 8), 256, exif)) as ImagePacket
        assertArrayEquals(broken, plain.data as ByteArray)
        assertSame(exif, plain.exif)
        // With the quirk, the broken data comes back as its first four bytes and format 4101 is
        // kept.
        val cut = CameraCallbackHandler(quirks, 0).processImage(packet(jpegImage(broken, 8), 4101, exif)) as ImagePacket
        assertArrayEquals(byteArrayOf(-1, -40, 1, 2), cut.data as ByteArray)
        assertEquals(4101, cut.format)
        // Intact data comes back as the six bytes up to the buffer limit.
        val whole = CameraCallbackHandler(quirks, 0).processImage(packet(jpegImage(intact, 6), 256, exif)) as ImagePacket
        assertArrayEquals(intact.copyOf(6), whole.data as ByteArray)
    }

    @Test
    fun imageIsClosedOnFailures() {
        val handler = CameraCallbackHandler(QuirkSet(emptyList()), 0)
        val other = jpegImage(ByteArray(4), 4)
        // Format 1 is rejected with IllegalArgumentException, yet the image is still closed.
        assertThrows(IllegalArgumentException::class.java) { handler.processImage(packet(other, 1)) }
        assertTrue(other.closed)
        // 4-byte planes are far smaller than the rows the crop reads, so sampling runs past the
        // buffers.
        val tooSmall = CapturedImage(16, 12, arrayOf(plane(4, 0, 16), plane(4, 0, 8), plane(4, 0, 8)))
        assertThrows(ImageProcessingException::class.java) { handler.processImage(packet(tooSmall, 35)) }
        assertTrue(tooSmall.closed)
    }

    @Test
    fun resultCallbacksByKind() {
        val image = jpegImage(ByteArray(1), 1)
        // Kind 0, built on an image, closes it on failure.
        CameraCallbackHandler(image, 0).onFailure(RuntimeException())
        assertTrue(image.closed)

        var ran = false
        // Kind 1 runs the task on success; the throwing task shows that failure doesn't run it.
        CameraCallbackHandler(PendingTask { ran = true }, 1).onSuccess(null)
        CameraCallbackHandler(PendingTask { throw AssertionError() }, 1).onFailure(RuntimeException())
        assertTrue(ran)

        lateinit var completer: CallbackToFutureAdapter.Completer<Any?>
        // getFuture calls the resolver at once, so completer is set before the next line; the
        // returned string is only a debug tag.
        val future = CallbackToFutureAdapter.getFuture<Any?> { completer = it; "test" }
        // Kind 14 completes the future with the success value.
        CameraCallbackHandler(completer, 14).onSuccess("done")
        assertEquals("done", future.get())
        val failed = CallbackToFutureAdapter.getFuture<Any?> { completer = it; "test" }
        val error = RuntimeException("boom")
        // A failure settles the future with the same throwable, which get wraps in
        // ExecutionException.
        CameraCallbackHandler(completer, 14).onFailure(error)
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.get() }.cause)

        val session = EncoderSession()
        // Kind 3 ends the encoder session on failure.
        CameraCallbackHandler(session, 3).onFailure(RuntimeException())
        assertTrue(session.ended)
    }

    @Test
    fun availableStorage() {
        // Registers /data/videos with 100 total, 50 free and 10 available blocks.
        ShadowStatFs.registerStats("/data/videos", 100, 50, 10)
        val output = RecordingOutput(RecordingOutput.Settings(File("/data/videos/clip.mp4")))
        // Available blocks of the file's parent directory times the shadow's 4096-byte blocks: 10
        // x 4096 = 40960.
        assertEquals(10L * 4096, CameraCallbackHandler(output).getAvailableStorageBytes())
        val noParent = RecordingOutput(RecordingOutput.Settings(File("clip.mp4")))
        // A file with no parent directory reports Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, CameraCallbackHandler(noParent).getAvailableStorageBytes())
        // Built from null with kind 26, the call fails with AssertionError.
        assertThrows(AssertionError::class.java) { CameraCallbackHandler(null, 26).getAvailableStorageBytes() }
    }

    @Test
    fun menuCallbacks() {
        val seen = ArrayList<Pair<MenuModel, Boolean>>()
        val presenter = j_2().apply { c = MenuModel() }
        val handler = CameraCallbackHandler(presenter, 5)
        // Before any MenuCallback is assigned, no menu counts as selected.
        assertFalse(handler.isCurrentItemSelected(MenuModel()))
        presenter.e = object : MenuCallback {
            override fun onMenuModeChanged(menu: MenuModel, closing: Boolean) { seen.add(menu to closing) }
            override fun isCurrentItemSelected(menu: MenuModel) = true
        }
        val root = MenuModel()
        // sub sits two levels below root.
        val sub = SubMenuModel(SubMenuModel(root))
        handler.onMenuModeChanged(sub, true)
        // Closing through a submenu closes the root menu, and the callback gets the original sub
        // and flag.
        assertTrue(root.closed)
        assertEquals(listOf(sub to true), seen)
        // The menu assigned first gives false, while sub gets the callback's true.
        assertFalse(handler.isCurrentItemSelected(presenter.c!!))
        assertTrue(handler.isCurrentItemSelected(sub))
    }
}
