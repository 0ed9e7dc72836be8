/*
 * A callback asked to schedule a refresh.
 */
package app.stream.events

interface RefreshCallback {
    fun scheduleRefresh()
}
