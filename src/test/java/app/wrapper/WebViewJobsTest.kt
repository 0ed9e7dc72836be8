package app.wrapper

import android.net.Uri
import android.webkit.WebView
import boundary.BoundaryInterfaces
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import webmessage.MessageListener
import webmessage.MessagePayload
import webviewhost.ProviderStandIn

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val webView = WebView(RuntimeEnvironment.getApplication())
    private val uri = Uri.parse("https://example.test")

    private fun factory(vararg answers: Pair<String, Any?>) = TaggedDelegate(
        BoundaryInterfaces.wrap(WebViewProviderFactoryBoundaryInterface::class.java, ProviderStandIn(mapOf(*answers))), 0
    )

    private fun handlerOf(proxy: Any) = Proxy.getInvocationHandler(proxy)

    @After
    fun uninstall() {
        // The installed factory is static, so it is cleared after each test to keep feature sets
        // from carrying over.
        TaggedDelegate.instance = null
    }

    @Test
    fun providerFactory() {
        val webViewObject = ProviderStandIn(emptyMap())
        val statics = ProviderStandIn(emptyMap())
        val factory = factory(
            "createWebView" to webViewObject, "getSupportedFeatures" to arrayOf("WEB_MESSAGE_LISTENER"), "getStatics" to statics
        )
        // Each factory call returns the provider's answer wrapped in a proxy, and feature names
        // pass through as given.
        assertSame(webViewObject, handlerOf(factory.createWebView(webView)))
        assertArrayEquals(arrayOf("WEB_MESSAGE_LISTENER"), factory.getWebViewFeatures())
        assertSame(statics, handlerOf(factory.getStatics()))
    }

    private class Post(val payload: MessagePayload, val isMainFrame: Boolean, val replyProxy: JsReplyProxyAdapter?)

    /**
     * Delivers one message whose payload has the given type and returns what the listener
     * received, or null if nothing was delivered.
     */
    private fun post(type: Int): Post? {
        val posts = ArrayList<Post>()
        val listener = TaggedDelegate(object : MessageListener {
            override fun onPostMessage(webView: WebView, payload: MessagePayload, uri: Uri, isMainFrame: Boolean, replyProxy: JsReplyProxyAdapter?) {
                posts.add(Post(payload, isMainFrame, replyProxy))
            }
        }, 0)
        val payload = ProviderStandIn(mapOf("getType" to type, "getAsString" to "text", "getAsArrayBuffer" to byteArrayOf(7)))
        val message = ProviderStandIn(mapOf("getData" to "data", "getMessagePayload" to payload, "getPorts" to arrayOf<InvocationHandler>(port)))
        listener.onPostMessage(webView, message, uri, true, reply)
        return posts.singleOrNull()
    }

    /**
     * These are set with the other properties when the test instance is built, so they exist
     * before post uses them.
     */
    private val port = ProviderStandIn(emptyMap())
    private val reply = ProviderStandIn(emptyMap())

    @Test
    fun webMessages() {
        TaggedDelegate.instance = factory("getSupportedFeatures" to arrayOf("WEB_MESSAGE_ARRAY_BUFFER"))
        // With the array-buffer feature, type 0 delivers the payload's string, the reply proxy
        // wraps reply, and each port arrives as a TaggedDelegate over a proxy of port.
        val text = post(0)!!
        assertEquals("text", text.payload.data)
        assertTrue(text.isMainFrame)
        assertSame(reply, handlerOf(text.replyProxy!!.boundary))
        assertSame(port, handlerOf((text.payload.ports.single() as TaggedDelegate).delegate!!))
        // Type 1 delivers the array buffer, and type 2 delivers nothing.
        assertArrayEquals(byteArrayOf(7), post(1)!!.payload.arrayBuffer)
        assertNull(post(2))

        TaggedDelegate.instance = factory("getSupportedFeatures" to arrayOf("WEB_MESSAGE_LISTENER"))
        // Without the array-buffer feature, the message's plain data is delivered whatever the
        // payload type.
        assertEquals("data", post(2)!!.payload.data)
        // getSupportedFeatures lists the installed factory's features followed by
        // WEB_MESSAGE_ARRAY_BUFFER, which the factory itself did not report.
        assertArrayEquals(arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"), TaggedDelegate(null, 0).getSupportedFeatures())
    }
}
