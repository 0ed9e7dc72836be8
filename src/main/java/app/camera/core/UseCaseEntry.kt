package app.camera.core

class SessionSettings

class UseCaseSettings

class StreamSettings

/** Collects session settings in the order they are added. */
class SessionSettingsBuilder {
    @JvmField
    val settings = ArrayList<SessionSettings>()

    fun add(settings: SessionSettings) {
        this.settings.add(settings)
    }
}

class UseCaseEntry(
    @JvmField val sessionConfig: SessionSettings,
    @JvmField val useCaseConfig: UseCaseSettings,
    @JvmField val streamSettings: StreamSettings,
    @JvmField val captureTypes: List<Any?>
) {
    @JvmField
    var attached = false

    @JvmField
    var active = false
}

/** The device quirks in force, looked up by class. */
class QuirkSet(private val quirks: List<Any>) {
    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}
