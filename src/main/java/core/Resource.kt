/*
 * A resource that records when it is closed, plus an empty options type.
 */
package core

class Options

class Resource {
    @JvmField
    var closed = false

    fun close() {
        closed = true
    }
}
