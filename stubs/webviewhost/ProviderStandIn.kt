// Stand-in for the WebView provider, a host that is not here: each call on a boundary object is
// answered by its method name from what the stand-in was given, and getOrCreatePeer calls the creator.
package webviewhost

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.Callable

class ProviderStandIn(private val answers: Map<String, Any?>) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? =
        if (method.name == "getOrCreatePeer") (args!![0] as Callable<*>).call() else answers[method.name]
}
