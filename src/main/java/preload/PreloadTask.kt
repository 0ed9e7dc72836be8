/*
 * A preload task that holds the listener to be told of errors, and a flag that complete sets.
 */
package preload

import java.io.IOException

class PreloadTask(@JvmField val listener: Listener) {
    /** The caller's listener. */
    interface Listener {
        fun onError(error: IOException)
    }

    @JvmField
    var done = false

    fun complete() {
        done = true
    }
}
