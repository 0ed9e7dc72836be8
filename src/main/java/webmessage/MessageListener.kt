package webmessage

import android.net.Uri
import android.webkit.WebView
import app.wrapper.JsReplyProxyAdapter

/** The app's listener for posted web messages. */
interface MessageListener {
    fun onPostMessage(webView: WebView, payload: MessagePayload, uri: Uri, isMainFrame: Boolean, replyProxy: JsReplyProxyAdapter?)
}

/** A web message: a string or an array buffer, and its ports. */
class MessagePayload private constructor(
    @JvmField val data: String?,
    @JvmField val arrayBuffer: ByteArray?,
    @JvmField val ports: Array<out Any?>
) {
    constructor(data: String?, ports: Array<out Any?>) : this(data, null, ports)

    constructor(arrayBuffer: ByteArray, ports: Array<out Any?>) : this(null, arrayBuffer, ports)
}
