/*
 * A provider that returns a non-null instance, and a holder of one fixed instance.
 */
package inject

interface Provider {
    fun get(): Any
}

class InstanceProvider(@JvmField val instance: Any)
