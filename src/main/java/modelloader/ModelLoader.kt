/*
 * Declares model loaders and their factories. There are asset and URI fetcher factories and a
 * factory that builds a loader from the shared registry. Asset and URI loaders each hold a fetcher
 * factory, and a cache holds a long maximum size.
 */
package modelloader

import android.content.res.AssetManager
import android.net.Uri
import com.bumptech.glide.load.data.DataFetcher

typealias LoaderRegistry = app.image.loader.LoaderRegistry

interface AssetFetcherFactory {
    fun openAsset(assetManager: AssetManager, assetPath: String): DataFetcher<*>
}

interface UriFetcherFactory {
    fun openUri(contentUri: Uri): DataFetcher<*>
}

interface ModelLoaderFactory {
    fun createLoader(registry: LoaderRegistry): ModelLoader
}

interface ModelLoader

class AssetModelLoader(
    @JvmField val kind: Int,
    @JvmField val assetManager: AssetManager,
    @JvmField val factory: AssetFetcherFactory
) : ModelLoader

class UriModelLoader(@JvmField val factory: UriFetcherFactory) : ModelLoader

class ModelCache(@JvmField val maxSize: Long)
