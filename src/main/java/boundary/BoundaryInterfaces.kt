package boundary

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

object BoundaryInterfaces {
    /** A proxy of the given boundary interface whose calls go to the handler; null for a null handler. */
    @JvmStatic
    fun wrap(type: Class<*>, handler: InvocationHandler?): Any? =
        handler?.let { Proxy.newProxyInstance(type.classLoader, arrayOf(type), it) }
}
