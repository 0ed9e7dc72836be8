/*
 * Holds a volatile value that can be swapped atomically.
 */
package stateflow

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class AtomicState(initial: Any?) {
    @Volatile
    @JvmField
    var value: Any? = initial

    /**
     * Compares by reference, not equals, so expect must be the very object stored.
     */
    fun compareAndSet(expect: Any?, update: Any?): Boolean = VALUE_UPDATER.compareAndSet(this, expect, update)

    companion object {
        // The updater needs value to be a volatile, non-private field, which @Volatile and
        // @JvmField provide.
        @JvmField
        val VALUE_UPDATER: AtomicReferenceFieldUpdater<AtomicState, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicState::class.java, Any::class.java, "value")
    }
}
