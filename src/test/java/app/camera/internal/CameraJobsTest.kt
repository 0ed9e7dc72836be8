package app.camera.internal

import app.camera.core.SessionSettings
import app.camera.core.StreamSettings
import app.camera.core.UseCaseEntry
import app.camera.core.UseCaseSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {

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
        val both = entry(attached = true, active = true)
        val attachedOnly = entry(attached = true, active = false)
        entries["a"] = entry(attached = false, active = true)
        entries["b"] = both
        entries["c"] = attachedOnly

        val newSession = SessionSettings()
        handler.updateUseCase("b", newSession, UseCaseSettings(), StreamSettings(), emptyList())
        handler.updateUseCase("unknown", SessionSettings(), UseCaseSettings(), StreamSettings(), emptyList())

        assertEquals(listOf("a", "b", "c"), entries.keys.toList())
        assertEquals(listOf(newSession), handler.getActiveUseCaseState().settings)
        assertEquals(listOf(newSession, attachedOnly.sessionConfig), handler.getAttachedUseCaseState().settings)
        assertEquals(listOf(newSession, attachedOnly.sessionConfig), handler.getActiveSurfaces().toList())
        assertSame(attachedOnly.useCaseConfig, handler.getActiveSessionKeys().last())
        assertTrue(handler.isUseCaseActive("b"))
        assertFalse(handler.isUseCaseActive("a"))
        assertFalse(handler.isUseCaseActive("unknown"))
    }
}
