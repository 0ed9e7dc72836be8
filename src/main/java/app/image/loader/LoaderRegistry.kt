/*
 * Builds image source loaders from factories registered per model-class and data-class pair. build
 * passes the registry itself to the factory, so a factory can build further loaders through it.
 * LocalLoader has two forms. The asset form holds a kind, an asset manager and a fetcher factory.
 * The resources form holds resources and a delegate loader. UriSourceLoader holds the factory that
 * makes content fetchers.
 */
package app.image.loader

import android.content.res.AssetManager
import android.content.res.Resources
import android.net.Uri
import com.bumptech.glide.load.data.DataFetcher
import java.io.InputStream

interface AssetFetcherFactory {
    fun createAssetFetcher(assetManager: AssetManager, uri: String): DataFetcher<InputStream>
}

interface UriFetcherFactory {
    fun createContentFetcher(uri: Uri): DataFetcher<InputStream>
}

interface LoaderFactory {
    fun createModelLoader(registry: LoaderRegistry): SourceLoader
}

interface SourceLoader

/** The factory registered for each model and data class pair builds that pair's loader. */
class LoaderRegistry {
    private val factories = LinkedHashMap<Pair<Class<*>, Class<*>>, LoaderFactory>()

    fun append(modelClass: Class<*>, dataClass: Class<*>, factory: LoaderFactory) {
        // A second append for the same pair replaces the earlier factory instead of adding
        // another.
        factories[modelClass to dataClass] = factory
    }

    fun build(modelClass: Class<*>, dataClass: Class<*>): SourceLoader {
        val factory = factories[modelClass to dataClass]
            ?: throw IllegalArgumentException("No loader registered for $modelClass and $dataClass")
        // The factory is asked again on every build; nothing is cached here.
        return factory.createModelLoader(this)
    }
}

class LocalLoader private constructor(
    @JvmField val kind: Int,
    @JvmField val assetManager: AssetManager?,
    @JvmField val factory: AssetFetcherFactory?,
    @JvmField val resources: Resources?,
    @JvmField val uriLoader: SourceLoader?
) : SourceLoader {
    constructor(kind: Int, assetManager: AssetManager, factory: AssetFetcherFactory) :
        this(kind, assetManager, factory, null, null)

    /**
     * The resources form fixes kind at 0 and leaves the asset fields null.
     */
    constructor(resources: Resources, uriLoader: SourceLoader) : this(0, null, null, resources, uriLoader)
}

class UriSourceLoader(@JvmField val factory: UriFetcherFactory) : SourceLoader
