/*
 * Declares what a WebView provider factory offers: a provider per WebView, the names of supported
 * features, and statics. WebFeatures gives each feature the name it must appear under in that
 * list. JsReplyProxyAdapter wraps a reply-proxy boundary object.
 */
package app.wrapper

import android.webkit.WebView
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface

interface WebViewProviderFactory {
    fun createWebView(webView: WebView): WebViewProviderBoundaryInterface

    fun getWebViewFeatures(): Array<String>

    fun getStatics(): StaticsBoundaryInterface
}

enum class WebFeatures(private val feature: String) {
    MESSAGE_PAYLOAD("WEB_MESSAGE_ARRAY_BUFFER");

    /** True when the installed provider factory lists this feature. */
    fun isSupportedByWebView(): Boolean = TaggedDelegate.instance?.getWebViewFeatures()?.contains(feature) == true
}

class JsReplyProxyAdapter(@JvmField val boundary: JsReplyProxyBoundaryInterface)
