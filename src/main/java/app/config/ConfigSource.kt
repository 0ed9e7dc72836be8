/*
 * Wraps configuration maps: a descriptor's map becomes a source, and toMap hands out a copy of
 * that source's map.
 */
package app.config

class ConfigDescriptor(@JvmField val values: Map<String, Any?>)

class ConfigSource(private val values: Map<String, Any?>) {
    /**
     * The LinkedHashMap copy keeps the source's order, and edits to it don't reach the source.
     */
    fun toMap(): Map<String, Any?> = LinkedHashMap(values)
}

object ConfigSources {
    @JvmStatic
    fun from(descriptor: ConfigDescriptor) = ConfigSource(descriptor.values)
}

class ConfigSnapshot(@JvmField val map: Map<String, Any?>) {
    @JvmField
    var options: SnapshotOptions? = null
}

class SnapshotOptions
