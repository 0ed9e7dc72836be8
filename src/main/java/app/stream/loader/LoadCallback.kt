/*
 * Callbacks for a load task's completion, cancellation and errors. The error callback returns a
 * retry decision, and LoadScheduler holds the two shared retry and don't-retry values.
 * ManifestParser reads a manifest from a URI and its stream.
 */
package app.stream.loader

import android.net.Uri
import app.stream.source.SourceInputStream
import java.io.IOException

interface LoadTask

class RetryDecision(@JvmField val retry: Boolean)

object LoadScheduler {
    @JvmField
    val RETRY = RetryDecision(true)

    @JvmField
    val DONT_RETRY = RetryDecision(false)
}

interface LoadCallback {
    fun onLoadCompleted(loadable: LoadTask, elapsedMs: Long, durationMs: Long)

    fun onLoadCanceled(loadable: LoadTask, elapsedMs: Long, durationMs: Long, released: Boolean)

    fun onLoadError(loadable: LoadTask, elapsedMs: Long, durationMs: Long, error: IOException, errorCount: Int): RetryDecision
}

interface ManifestParser {
    fun parseXmlFromUri(uri: Uri, stream: SourceInputStream): Any?
}
