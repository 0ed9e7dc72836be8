/*
 * Gives the stream load types local names. It declares a load callback whose error handler picks a
 * retry action from the error and the load's error count.
 */
package upstream

import java.io.IOException

typealias Loadable = app.stream.loader.LoadTask
typealias LoadErrorAction = app.stream.loader.RetryDecision
typealias Loader = app.stream.loader.LoadScheduler

interface LoaderCallback {
    fun handleLoadError(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): LoadErrorAction

    fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean)

    fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long)
}
