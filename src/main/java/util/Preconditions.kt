/*
 * checkState throws IllegalStateException with the message when the condition is false.
 * PeerCreator makes a boundary's peer object by kind. Kind 1 casts the boundary to a reply proxy
 * and wraps it. Any other kind throws UnsupportedOperationException.
 */
package util

import app.wrapper.JsReplyProxyAdapter
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import java.util.concurrent.Callable

object Preconditions {
    @JvmStatic
    fun checkState(condition: Boolean, message: String) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }
}

/** Makes the peer object of a boundary; kind 1 makes the reply proxy adapter. */
class PeerCreator(private val boundary: IsomorphicObjectBoundaryInterface, @JvmField val kind: Int) : Callable<Any> {
    override fun call(): Any = when (kind) {
        1 -> JsReplyProxyAdapter(boundary as JsReplyProxyBoundaryInterface)
        else -> throw UnsupportedOperationException("No peer for kind $kind")
    }
}
