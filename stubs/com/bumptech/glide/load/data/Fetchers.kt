// Stand-in for the image loading library's data fetchers, which no registry here serves under
// these names: e_2 is the fetcher type, a_2 reads a content uri, j_2 an asset path.
package com.bumptech.glide.load.data

import android.content.ContentResolver
import android.content.res.AssetManager
import android.net.Uri
import java.io.InputStream

interface e_2<T>

class a_2(@JvmField val resolver: ContentResolver, @JvmField val uri: Uri, @JvmField val kind: Int) : e_2<InputStream>

class j_2(@JvmField val assetManager: AssetManager, @JvmField val path: String, @JvmField val kind: Int) : e_2<InputStream>
